/*
 * Gives the pager one fragment type whose refresh and play do nothing unless a subclass overrides
 * them.
 */
package com.tallenia.bowerchat.ui.media_preview

import androidx.fragment.app.Fragment

import java.io.File

open class BaseMediaFragment:Fragment() {
    open  fun refresh(file: File){

    }
    open fun play(){

    }
}
