/*
 * Holds a nullable sender id and a composing flag; isGroup defaults to false and groupJid defaults
 * to empty.
 */
package com.tallenia.bowerchat.events

data class ComposingEvent(val fromId: String?, val composing: Boolean, val isGroup: Boolean = false, val groupJid: String? = "")
