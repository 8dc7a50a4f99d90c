/*
 * Keeps per-contact notification settings keyed by jid (mute, custom notifications on or off,
 * tone, vibration index, light index and high priority) in six collections held by the companion
 * object and saved with Paper. Every public method first calls init(), which loads any collection
 * that is still null, then reads or changes it. Any method that changes something ends with
 * update(), which writes all six collections back. The collections are public vars shared by the
 * whole process, so a value assigned from outside is what init() and update() then use.
 */
package com.tallenia.bowerchat.service

import io.paperdb.Paper

class CustomNotificationHelper {

    companion object {

        private var muteListKey = "MuteList"
        /**
         * Null means not loaded yet, so setting this or any sibling back to null makes the next
         * call reload it from storage.
         */
        var muteListJids: ArrayList<String>? = null

        private var enabledJidsKey = "EnabledJids"
        var enabledJids: ArrayList<String>? = null

        private var toneHashMapKey = "ToneHashMap"
        /**
         * Holds one Tone per jid, and a later setCustomTone() replaces the earlier one.
         */
        var toneHashMap: java.util.HashMap<String, Tone>? = null

        private var vibrationHashMapKey = "VibrationHashMap"
        /**
         * Holds an index per jid, and getVibrateIndex() stores 1 for any jid that has none.
         */
        var vibrationHashMap: java.util.HashMap<String, Int>? = null

        private var lightHashMapKey = "LightHashMap"
        var lightHashMap: java.util.HashMap<String, Int>? = null

        private var highPriorityJidsKey = "HighPriorityJids"
        var highPriorityJids: ArrayList<String>? = null

        // Loads each collection from storage only if it hasn't been loaded yet
        private fun init() {
            // An absent key gives a new empty collection that exists only in memory until the next
            // update().
            if (muteListJids == null) {
                muteListJids =
                    if (Paper.book().contains(muteListKey))
                        Paper.book().read(muteListKey)
                    else ArrayList<String>()
            }

            if (enabledJids == null) {
                enabledJids =
                    if (Paper.book().contains(enabledJidsKey))
                        Paper.book().read(enabledJidsKey)
                    else ArrayList<String>()
            }

            if (toneHashMap == null) {
                toneHashMap =
                    if (Paper.book().contains(toneHashMapKey))
                        Paper.book().read(toneHashMapKey)
                    else java.util.HashMap<String, Tone>()
            }

            if (vibrationHashMap == null) {
                vibrationHashMap =
                    if (Paper.book().contains(vibrationHashMapKey))
                        Paper.book().read(vibrationHashMapKey)
                    else java.util.HashMap<String, Int>()
            }

            if (lightHashMap == null) {
                lightHashMap =
                    if (Paper.book().contains(lightHashMapKey))
                        Paper.book().read(lightHashMapKey)
                    else java.util.HashMap<String, Int>()
            }

            if (highPriorityJids == null) {
                highPriorityJids =
                    if (Paper.book().contains(highPriorityJidsKey))
                        Paper.book().read(highPriorityJidsKey)
                    else ArrayList<String>()
            }
        }

        public fun mute(jid: String) {
            init()
            // Stored once, so one unmute() undoes any number of mute() calls
            if (!muteListJids!!.contains(jid)) muteListJids!!.add(jid)
            update()
        }

        public fun unmute(jid: String) {
            init()
            // Removing a jid that isn't in the list changes nothing, but update() still rewrites
            // everything.
            muteListJids!!.remove(jid)
            update()
        }

        public fun isMuted(jid: String): Boolean {
            init()
            // Queries like this one only read and never call update().
            return muteListJids!!.contains(jid)
        }

        public fun enableCustomNotification(jid: String) {
            init()
            if (!enabledJids!!.contains(jid)) enabledJids!!.add(jid)
            update()
        }

        public fun disableCustomNotification(jid: String) {
            init()
            enabledJids!!.remove(jid)
            update()
        }

        public fun isCustomNotificationEnabled(jid: String): Boolean {
            init()
            return enabledJids!!.contains(jid)
        }

        public fun setCustomTone(jid: String, name: String, location: String) {
            init()
            // Stores the name and location as given, with no check that the location exists.
            toneHashMap!!.put(jid, Tone(name, location))
            update()
        }

        public fun getCustomTone(jid: String): Tone? {
            init()
            // Returns null when no tone was set, so unlike vibration and light there is no stored
            // default.
            return toneHashMap!!.get(jid)
        }

        public fun setVibrateIndex(jid: String, index: Int) {
            init()
            vibrationHashMap!!.put(jid, index)
            update()
        }

        public fun getVibrateIndex(jid: String): Int? {
            init()
            // The getter writes: for a jid "a" with no entry, the first call stores 1, persists it
            // and returns 1, and later calls return 1 without writing.
            if (vibrationHashMap!!.containsKey(jid).not()) {
                vibrationHashMap!!.put(jid, 1)
                update()
            }
            // Not null in practice after the put above, even though the return type allows null.
            return vibrationHashMap!![jid]
        }

        public fun setNotificationLightIndex(jid: String, index: Int) {
            init()
            lightHashMap!!.put(jid, index)
            update()
        }

        public fun getNotificationLightIndex(jid: String): Int? {
            init()
            // Same default of 1 as getVibrateIndex(), stored and persisted on the first lookup.
            if (lightHashMap!!.containsKey(jid).not()) {
                lightHashMap!!.put(jid, 1)
                update()
            }
            return lightHashMap!![jid]
        }

        public fun enableHighPriority(jid: String) {
            init()
            // Stored once, as in mute() and enableCustomNotification()
            if (!highPriorityJids!!.contains(jid)) highPriorityJids!!.add(jid)
            update()
        }

        public fun disableHighPriority(jid: String) {
            init()
            highPriorityJids!!.remove(jid)
            update()
        }

        public fun isHighPriorityEnabled(jid: String): Boolean {
            init()
            return highPriorityJids!!.contains(jid)
        }

        /**
         * All six keys are written on every change, so the cost grows with the total number of
         * entries, and whatever is stored under these keys is replaced by the in-memory copies.
         */
        private fun update() {
            Paper.book().write(muteListKey, muteListJids)
            Paper.book().write(toneHashMapKey, toneHashMap)
            Paper.book().write(enabledJidsKey, enabledJids)
            Paper.book().write(vibrationHashMapKey, vibrationHashMap)
            Paper.book().write(lightHashMapKey, lightHashMap)
            Paper.book().write(highPriorityJidsKey, highPriorityJids)
        }
    }

    /**
     * Stored as values of toneHashMap, so it is serialized through Paper with the rest of that
     * map.
     */
    data class Tone(val name: String, val location: String)
}
