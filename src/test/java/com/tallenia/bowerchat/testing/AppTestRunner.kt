package com.tallenia.bowerchat.testing

import android.view.WindowManagerGlobal
import androidx.work.impl.WorkManagerImpl
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.network.FileDownloader
import com.tallenia.bowerchat.network.xmpp.RetryHelper
import com.tallenia.bowerchat.network.xmpp.XmppClient
import com.tallenia.bowerchat.network.xmpp.XmppReceiver
import com.tallenia.bowerchat.network.xmpp.contactCache
import com.tallenia.bowerchat.service.BlockingHelper
import com.tallenia.bowerchat.service.CustomNotificationHelper
import com.tallenia.bowerchat.service.XmppService
import java.io.File
import com.tallenia.bowerchat.service.NotificationStackHelper
import java.lang.reflect.Method
import net.gotev.uploadservice.UploadService
import org.greenrobot.eventbus.EventBus
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.TestLifecycle
import org.robolectric.shadows.ShadowEnvironment

/**
 * Runs each test in a fresh app process as Robolectric plays it: the manifest's BaseApplication,
 * and after the test the process-wide singletons that a real process would lose with it are
 * forgotten (its windows, WorkManager, the database, the XMPP client, receiver and running service,
 * the downloader, the bus, the notification settings, block lists and contact names read so far).
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = Lifecycle::class.java

    class Lifecycle : DefaultTestLifecycle() {
        override fun beforeTest(method: Method) {
            super.beforeTest(method)
            // A device's storage outlives the process, and Constants keeps the path it first read
            ShadowEnvironment.setExternalStorageDirectory(File(Constants.getBaseFolder()).parentFile!!.toPath())
            // Android names the main process after the package; Robolectric leaves the name unset
            // here, and WorkManager then runs no work, taking this for a secondary process
            RuntimeEnvironment.getApplication().applicationInfo.run { processName = packageName }
        }

        override fun afterTest(method: Method) {
            super.afterTest(method)
            // The process's windows go with it: a screen the test left open must not lay out again
            // when a late background post reaches the next test's main looper
            WindowManagerGlobal.getInstance().run {
                for (view in ArrayList(windowViews)) try {
                    removeView(view, true)
                } catch (e: Exception) {
                }
            }
            (static(XmppClient::class.java, "INSTANCE") as XmppClient?)?.let {
                // Smack waits for a stream end even from a connection that never connected
                if (it.connection.isConnected) try {
                    it.connection.disconnect()
                } catch (e: Exception) {
                }
            }
            BowerDatabase.INSTANCE?.close()
            forget(WorkManagerImpl::class.java, "sDelegatedInstance", "sDefaultInstance")
            forget(BowerDatabase::class.java, "INSTANCE")
            forget(XmppClient::class.java, "INSTANCE")
            forget(XmppReceiver::class.java, "INSTANCE")
            forget(FileDownloader::class.java, "INSTANCE", "fetch")
            forget(RetryHelper::class.java, "instance")
            forget(EventBus::class.java, "defaultInstance")
            forget(CustomNotificationHelper::class.java, "muteListJids", "enabledJids", "toneHashMap", "vibrationHashMap", "lightHashMap", "highPriorityJids")
            forget(BlockingHelper::class.java, "theOnesIDidBlockJids", "theOnesIGotBlockedJids")
            contactCache.clear()
            forget(XmppService::class.java, "context")
            XmppService.IS_RUNNING = false
            // Each app process registers its own upload observer
            (static(UploadService::class.java, "observers") as MutableList<*>).clear()
            BaseApplication.isForeground = false
            NotificationStackHelper.messages.clear()
        }

        private fun static(type: Class<*>, name: String): Any? =
            type.getDeclaredField(name).apply { isAccessible = true }.get(null)

        private fun forget(type: Class<*>, vararg names: String) {
            for (name in names) type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
