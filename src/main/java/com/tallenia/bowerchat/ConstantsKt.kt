/*
 * Hashes a string's UTF-8 bytes with MD5 into 32 lowercase hex characters.
 */
@file:JvmName("ConstantsKt")

package com.tallenia.bowerchat

import java.math.BigInteger
import java.security.MessageDigest

fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    // BigInteger drops leading zero digits, and padStart puts them back so the result is always 32
    // characters long.
    return BigInteger(1, md.digest(toByteArray())).toString(16).padStart(32, '0')
}
