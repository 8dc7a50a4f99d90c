/*
 * Holds isAvailable in a plain class, so it has no value equality or generated toString.
 */
package com.tallenia.bowerchat.events

class NetworkConnectionEvent(val isAvailable: Boolean)
