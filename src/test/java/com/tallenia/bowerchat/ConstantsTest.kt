package com.tallenia.bowerchat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.tallenia.bowerchat.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class ConstantsTest {

    @Test
    fun jidIsTheNumbersDigitsAtTheService() {
        assertEquals("15551234567@bower-chat-demo", Constants.getJid("+1 (555) 123-4567"))
    }

    @Test
    fun md5IsAlways32HexCharacters() {
        assertTrue("".md5().matches(Regex("[0-9a-f]{32}")))
        // The digest of "jk8ssl" starts with a zero byte, which the padding keeps.
        assertEquals("0000000018e6137ac2caab16074784a6", "jk8ssl".md5())
    }
}
