// Stands in for gotev uploadservice's UploadInfo (not served): which upload an event is about.
package net.gotev.uploadservice.data

class UploadInfo(val uploadId: String)
