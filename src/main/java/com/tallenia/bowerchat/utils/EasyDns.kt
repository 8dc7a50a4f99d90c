package com.tallenia.bowerchat.utils

import okhttp3.Dns

/**
 * The Dns that NetworkModule gives OkHttp: the system lookup.
 */
class EasyDns : Dns by Dns.SYSTEM
