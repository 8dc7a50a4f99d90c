package com.tallenia.bowerchat.utils

import android.graphics.Color

object ColorUtils {
    private val materialColors = intArrayOf(
        0xFFE53935.toInt(), 0xFFD81B60.toInt(), 0xFF8E24AA.toInt(), 0xFF3949AB.toInt(),
        0xFF1E88E5.toInt(), 0xFF00897B.toInt(), 0xFF43A047.toInt(), 0xFFF4511E.toInt()
    )

    /**
     * The same key always gets the same colour, so a name keeps its colour between screens.
     */
    @JvmStatic
    fun getRandomMaterialColor(key: String?): Int =
        if (key == null) Color.GRAY else materialColors[Math.floorMod(key.hashCode(), materialColors.size)]
}
