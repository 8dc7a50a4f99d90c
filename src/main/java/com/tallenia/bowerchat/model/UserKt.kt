/*
 * Returns the text before the first "@", or the whole string when there is none.
 */
@file:JvmName("UserKt")

package com.tallenia.bowerchat.model

fun String.toPhoneNumber() = this.split("@")[0]
