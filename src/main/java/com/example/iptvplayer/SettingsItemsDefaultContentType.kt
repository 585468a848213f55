/*
 * This is the default content-type mapper, and it returns null for every item it is given.
 */
package com.example.iptvplayer

object SettingsItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
