package com.tallenia.bowerchat.ui.media_preview

import java.io.File
import java.util.ArrayList

/**
 * Maps each file to its path in the same order. fromStringArray reverses this.
 */
fun ArrayList<File>.toStringArray():ArrayList<String>{
    val list= arrayListOf<String>()
    forEach{
        list.add(it.path)
    }
    return list
}
fun ArrayList<String>.fromStringArray():ArrayList<File>{
    val list= arrayListOf<File>()
    forEach{
        list.add(File(it))
    }
    return list
}
