// Stands in for gotev uploadservice's ServerResponse (not served): the upload's HTTP answer.
package net.gotev.uploadservice.network

class ServerResponse(val code: Int, val bodyString: String)
