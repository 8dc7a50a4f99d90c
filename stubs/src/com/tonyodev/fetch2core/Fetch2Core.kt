// Stands in for tonyodev fetch2core (not served): Extras, Func, DownloadBlock and isNetworkAvailable.
package com.tonyodev.fetch2core

import android.content.Context
import android.net.ConnectivityManager

class Extras(val map: Map<String, String>)

fun interface Func<R> {
    fun call(result: R)
}

/** A part of a download; this downloader fetches each file in one piece and reports none. */
interface DownloadBlock

@Suppress("DEPRECATION")
fun Context.isNetworkAvailable(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
