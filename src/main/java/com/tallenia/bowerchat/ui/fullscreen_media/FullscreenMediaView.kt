/*
 * View contract for the fullscreen media screen, declaring nothing beyond BaseView.
 */
package com.tallenia.bowerchat.ui.fullscreen_media

import com.tallenia.bowerchat.base.BaseView

interface FullscreenMediaView:BaseView {
}
