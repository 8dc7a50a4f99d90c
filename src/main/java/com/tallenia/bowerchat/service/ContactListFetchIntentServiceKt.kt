/*
 * Strips every non-digit, so "+1 (555) 010-2000" becomes "15550102000".
 */
package com.tallenia.bowerchat.service

fun cleanPhoneNumber(phone: String) = Regex("\\D").replace(phone, "")
