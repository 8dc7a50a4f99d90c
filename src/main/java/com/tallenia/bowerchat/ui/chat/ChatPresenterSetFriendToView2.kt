/*
 * A stateless error consumer that only prints the throwable's stack trace.
 */
package com.tallenia.bowerchat.ui.chat

import io.reactivex.functions.Consumer

internal object ChatPresenterSetFriendToView2 : Consumer<Throwable> {
    @Override
    override fun accept(it: Throwable) = it.printStackTrace()
}
