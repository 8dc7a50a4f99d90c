// Stands in for gotev uploadservice's request observers (not served): the callbacks and their registration.
package net.gotev.uploadservice.observer.request

import android.app.Application
import android.content.Context
import net.gotev.uploadservice.UploadService
import net.gotev.uploadservice.data.UploadInfo
import net.gotev.uploadservice.network.ServerResponse

interface RequestObserverDelegate {
    fun onProgress(context: Context, uploadInfo: UploadInfo)
    fun onSuccess(context: Context, uploadInfo: UploadInfo, serverResponse: ServerResponse)
    fun onError(context: Context, uploadInfo: UploadInfo, exception: Throwable)
    fun onCompleted(context: Context, uploadInfo: UploadInfo)
    fun onCompletedWhileNotObserving()
}

/** Hands every upload's events to delegate, with application as their context. */
class GlobalRequestObserver(application: Application, delegate: RequestObserverDelegate) {
    init {
        UploadService.observers.add(application to delegate)
    }
}
