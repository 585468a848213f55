/*
 * Maps an EPG source slot index to its own cache file under the app's private files directory.
 */
package com.example.iptvplayer

import android.content.Context
import java.io.File

/**
 * Each EPG source slot has its own cache file, so sources never overwrite each other.
 */
object EpgCacheManager {
    private const val EPG_DIR = "epg"

    fun getEpgFile(context: Context, index: Int): File {
        val dir = File(context.filesDir, EPG_DIR)
        if (!dir.exists()) dir.mkdirs()
        // For example, index 2 maps to epg/epg_2.xml.
        return File(dir, "epg_$index.xml")
    }
}
