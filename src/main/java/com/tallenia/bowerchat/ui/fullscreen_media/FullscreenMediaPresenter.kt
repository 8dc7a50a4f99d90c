/*
 * Binds a FullscreenMediaView to BasePresenter and adds no behaviour of its own.
 */
package com.tallenia.bowerchat.ui.fullscreen_media

import com.tallenia.bowerchat.base.BasePresenter

class FullscreenMediaPresenter(view: FullscreenMediaView) : BasePresenter<FullscreenMediaView>(view) {

}
