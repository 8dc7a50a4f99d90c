package com.tallenia.bowerchat.ui.conversation

import java.util.ArrayList

/**
 * Returns a new java.util.ArrayList with the same elements; later adds or removes on either list
 * leave the other unchanged.
 */
private fun <E> List<E>.toArrayList(): ArrayList<E> {
    val builder = java.util.ArrayList<E>()
    builder.addAll(this)
    return builder
}
