/*
 * Reads the default display's pixel size once and caches it in a lazily created singleton built
 * from the application context.
 */
package com.tallenia.bowerchat.ui.chat.adapter

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat

class ScreenWidthHelper(val context: Context) {
    var width = 0
    var height = 0

    init {
        val metrics = DisplayMetrics()
        // If no WindowManager is available, the metrics stay at zero, so width and height are 0.
        ContextCompat.getSystemService(context, WindowManager::class.java)?.defaultDisplay
            ?.getMetrics(metrics)
        width = metrics.widthPixels
        height = metrics.heightPixels
    }

    companion object {
        /**
         * Created on the first getWidth or getHeight call and reused afterwards, so the sizes
         * reflect the display at that moment.
         */
        private var instance: ScreenWidthHelper? = null
        fun getWidth(context: Context): Int {
            init(context)
            return instance!!.width
        }

        fun getHeight(context: Context): Int {
            init(context)
            return instance!!.height
        }

        private fun init(context: Context) {
            if (instance == null)
                instance = ScreenWidthHelper(context.applicationContext)
        }
    }


}
