// Stands in for gotev uploadservice's MultipartUploadRequest (not served): a multipart/form-data POST of files and parameters.
package net.gotev.uploadservice.protocols.multipart

import android.content.Context
import java.io.File
import java.net.URLConnection
import java.util.UUID
import net.gotev.uploadservice.UploadService
import net.gotev.uploadservice.data.UploadNotificationConfig
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class MultipartUploadRequest(context: Context, private val serverUrl: String) {
    private val body = MultipartBody.Builder().setType(MultipartBody.FORM)

    fun addFileToUpload(filePath: String, parameterName: String) = apply {
        val file = File(filePath)
        body.addFormDataPart(parameterName, file.name, file.asRequestBody(URLConnection.guessContentTypeFromName(file.name)?.toMediaTypeOrNull()))
    }

    fun addParameter(paramName: String, paramValue: String) = apply { body.addFormDataPart(paramName, paramValue) }

    /** Accepted for the callers; this replacement posts no upload notification. */
    fun setNotificationConfig(config: (context: Context, uploadId: String) -> UploadNotificationConfig) = this

    /** Starts the upload in the background and returns its id. */
    fun startUpload(): String {
        val uploadId = UUID.randomUUID().toString()
        UploadService.start(uploadId, Request.Builder().url(serverUrl).post(body.build()).build())
        return uploadId
    }
}
