package com.example.iptvplayer

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.security.MessageDigest

/**
 * Keeps the parsed channel list of each playlist as JSON in the files dir.
 */
object ChannelCacheManager {
    private const val TAG = "ChannelCacheManager"
    private const val CHANNEL_DIR = "channels"

    private val gson = Gson()
    private val listType = object : TypeToken<List<Channel>>() {}.type

    /**
     * Returns null when there is no cache, it can't be read, or it holds no channels, so the
     * caller fetches the playlist instead.
     */
    fun loadChannels(context: Context, playlistId: String): List<Channel>? {
        val file = cacheFile(context, playlistId)
        if (!file.exists()) return null
        return try {
            val channels: List<Channel>? = gson.fromJson(file.readText(), listType)
            channels?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read channel cache", e)
            null
        }
    }

    fun saveChannels(context: Context, playlistId: String, channels: List<Channel>) {
        val file = cacheFile(context, playlistId)
        // Written to a temp file first, so a failed write never leaves a half-written cache.
        val tempFile = File(file.parentFile, file.name + ".tmp")
        try {
            tempFile.writeText(gson.toJson(channels, listType))
            if (!tempFile.renameTo(file)) {
                tempFile.delete()
                Log.w(TAG, "Failed to replace channel cache")
            }
        } catch (e: Exception) {
            // A cache write failure must not fail loading the playlist.
            tempFile.delete()
            Log.w(TAG, "Failed to write channel cache", e)
        }
    }

    fun deleteChannels(context: Context, playlistId: String) {
        cacheFile(context, playlistId).delete()
    }

    private fun cacheFile(context: Context, playlistId: String): File {
        val dir = File(context.filesDir, CHANNEL_DIR)
        if (!dir.exists()) dir.mkdirs()
        // Hashing the id keeps the file name safe whatever characters the id holds.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(playlistId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(dir, "channels_$hash.json")
    }
}
