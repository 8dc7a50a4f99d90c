/*
 * Holds one Boolean, isForegroud, as an immutable value with data-class equality.
 */
package com.tallenia.bowerchat.events

data class AppForegroundStateChanged(val isForegroud: Boolean)
