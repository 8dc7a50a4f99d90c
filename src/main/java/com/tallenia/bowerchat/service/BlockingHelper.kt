/*
 * Tracks two JID lists, those this user blocked and those that blocked this user, cached in static
 * fields and stored with Paper. Each public method first calls init, which loads each list from
 * Paper at most once, or starts it empty. Each change writes both lists back through update.
 * Getters return the live cached lists, so edits made to them directly are not stored until some
 * later change calls update.
 */
package com.tallenia.bowerchat.service

import io.paperdb.Paper

class BlockingHelper {

  companion object {

    /**
     * Paper book keys under which the two lists are stored.
     */
    private val theOnesIDidBlockKey = "theOnesIDidBlockKey"
    private val theOnesIGotBlockedKey = "theOnesIGotBlockedKey"

    /**
     * Null means the list has not been loaded yet; init fills it.
     */
    var theOnesIDidBlockJids: ArrayList<String>? = null
    var theOnesIGotBlockedJids: ArrayList<String>? = null

    private fun init() {
      if (theOnesIDidBlockJids == null) {
        if (Paper.book().contains(theOnesIDidBlockKey)) {
          theOnesIDidBlockJids = Paper.book().read(theOnesIDidBlockKey)
        } else {
          theOnesIDidBlockJids = arrayListOf()
        }
      }
      if (theOnesIGotBlockedJids == null) {
        if (Paper.book().contains(theOnesIGotBlockedKey)) {
          theOnesIGotBlockedJids = Paper.book().read(theOnesIGotBlockedKey)
        } else {
          theOnesIGotBlockedJids = arrayListOf()
        }
      }
    }

    fun addIDidBlock(jid: String) {
      init()
      // A duplicate JID is skipped, and nothing is written.
      if (!checkIDidAlreadyBlock(jid)) {
        theOnesIDidBlockJids!!.add(jid)
        update()
      }
    }

    fun removeIDidBlock(jid: String) {
      init()
      // Writes even when the JID was absent and nothing was removed.
      theOnesIDidBlockJids!!.remove(jid)
      update()
    }

    fun checkIDidAlreadyBlock(jid: String): Boolean {
      init()
      // After init the list is non-null, so the `!!` holds.
      return theOnesIDidBlockJids?.contains(jid)!!
    }

    fun addIGotBlocked(jid: String) {
      init()
      if (!checkIGotAlreadyBlocked(jid)) {
        theOnesIGotBlockedJids!!.add(jid)
        update()
      }
    }

    fun removeIGotBlocked(jid: String) {
      init()
      theOnesIGotBlockedJids!!.remove(jid)
      update()
    }

    fun checkIGotAlreadyBlocked(jid: String): Boolean {
      init()
      return theOnesIGotBlockedJids?.contains(jid)!!
    }

    fun getTheOnesIDidBlock(): ArrayList<String> {
      init()
      return theOnesIDidBlockJids!!
    }

    fun getTheOnesIGotBlocked(): ArrayList<String> {
      init()
      return theOnesIGotBlockedJids!!
    }

    fun emptyAllBlockedLists() {
      init()
      theOnesIDidBlockJids!!.clear()
      theOnesIGotBlockedJids!!.clear()
      update()
    }

    /**
     * Always writes both lists, whichever one changed.
     */
    private fun update() {
      Paper.book().write(theOnesIDidBlockKey, theOnesIDidBlockJids)
      Paper.book().write(theOnesIGotBlockedKey, theOnesIGotBlockedJids)
    }
  }
}
