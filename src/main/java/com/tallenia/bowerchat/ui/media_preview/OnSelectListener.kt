/*
 * Reports taps from the thumbnail strip: a chosen file and its position, or a request to add
 * files.
 */
package com.tallenia.bowerchat.ui.media_preview

import java.io.File

interface OnSelectListener{
    fun  onSelect(pos:Int, file: File)
    fun onClickAdd()
}
