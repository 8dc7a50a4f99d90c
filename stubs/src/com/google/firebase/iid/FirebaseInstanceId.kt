// Stand-in for firebase-iid's FirebaseInstanceId (com.google.firebase.iid), the token service of Firebase delivery: its servers are out of reach here, so no token is had.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

class FirebaseInstanceId {
    val instanceId: Task<InstanceIdResult> get() = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseInstanceId()
    }
}
