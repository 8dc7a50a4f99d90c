/*
 * Holds one Boolean, success, with data-class equality, copy and toString.
 */
package com.tallenia.bowerchat.events

data class MultiConnectionInitializerEvent(val success:Boolean)
