package com.tallenia.bowerchat.network

import com.tallenia.bowerchat.BaseApplication

// The RestApi the application was injected with, for callers outside the presenters
object RestApiImpl {
    fun getInstance(): RestApi = BaseApplication.application!!.api
}
