/*
 * An error consumer that disposes the subscription held in the shared Ref.ObjectRef, if one has
 * been stored, and then prints the stack trace.
 */
package com.tallenia.bowerchat.ui.chat

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

internal class ChatPresenterInvite2 <T>(private val subscribe: Ref.ObjectRef<Disposable?>) : Consumer<Throwable>{
    @Override
    override fun accept(it: Throwable) {
        subscribe.element?.dispose()
        it.printStackTrace()
    }
}
