/*
 * Persists the player's settings in one private SharedPreferences store. Each getter reads a key
 * and falls back to a fixed default, and each setter writes through the androidx edit extension,
 * which applies the change asynchronously. Collections such as playlists, favorites, reservations,
 * EPG URLs, channel mappings and Bluetooth addresses are kept as Gson JSON strings and rebuilt
 * through TypeToken types. Every read returns a newly built object, so changes to it persist only
 * when passed back to the matching save method.
 */
package com.example.iptvplayer

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class AppPreferences(context: Context) {
    /**
     * Renaming this store or any key string below leaves earlier values unread, because every read
     * then falls back to its default.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("iptv_prefs_v3", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val AUDIO_CLOCK_ENABLED = "AUDIO_CLOCK_ENABLED"
        private const val AUDIO_CLOCK_SIZE_INDEX = "AUDIO_CLOCK_SIZE_INDEX"
        private const val AUDIO_KEEP_SCREEN_ON = "AUDIO_KEEP_SCREEN_ON"
        private const val DEFAULT_PLAYLIST_NAME = "기본 재생목록"
    }

    /**
     * A missing value or the exact text "[]" counts as no saved playlists. Any other text goes to
     * Gson, which throws on malformed JSON, and nothing here catches that.
     */
    fun getPlaylists(): List<Playlist> {
        val json = prefs.getString("PLAYLISTS", null)
        if (json == null || json == "[]") {
            val defaultUrl = ""
            if (defaultUrl.isNotEmpty()) {
                return mutableListOf(Playlist(id = "default_playlist_id_001", name = DEFAULT_PLAYLIST_NAME, m3uUrl = defaultUrl))
            }
            return ArrayList()
        }
        // The anonymous TypeToken subclass keeps the generic element type that erasure would
        // otherwise drop, so Gson builds Playlist objects rather than maps.
        val type = object : TypeToken<List<Playlist>>() {}.type
        return gson.fromJson(json, type)
    }

    /**
     * Unlike the other boolean settings, this flag reads as true until it is turned off.
     */
    var isAudioClockEnabled: Boolean
        get() = prefs.getBoolean(AUDIO_CLOCK_ENABLED, true)
        set(value) { prefs.edit { putBoolean(AUDIO_CLOCK_ENABLED, value) } }

    /**
     * Stores a size index rather than a size, and returns 2 when nothing was saved.
     */
    fun getAudioClockSize(): Int {
        return prefs.getInt(AUDIO_CLOCK_SIZE_INDEX, 2)
    }

    fun saveAudioClockSize(index: Int) {
        prefs.edit { putInt(AUDIO_CLOCK_SIZE_INDEX, index) }
    }

    fun savePlaylists(playlists: List<Playlist>) {
        prefs.edit { putString("PLAYLISTS", gson.toJson(playlists)) }
    }

    fun getActivePlaylistId(): String? = prefs.getString("ACTIVE_PLAYLIST_ID", null)

    fun saveActivePlaylistId(id: String) {
        prefs.edit { putString("ACTIVE_PLAYLIST_ID", id) }
    }

    /**
     * The stored JSON array is decoded into a mutable set, so a repeated id collapses to one
     * entry.
     */
    fun getFavoriteChannelIds(): MutableSet<String> {
        val json = prefs.getString("FAVORITE_IDS", null)
        return if (json != null) {
            val type = object : TypeToken<MutableSet<String>>() {}.type
            gson.fromJson(json, type)
        } else {
            mutableSetOf()
        }
    }

    fun saveFavoriteChannelIds(ids: Set<String>) {
        prefs.edit { putString("FAVORITE_IDS", gson.toJson(ids)) }
    }

    fun getOverlayTimeout(): Int = prefs.getInt("OVERLAY_TIMEOUT", 5)

    fun saveOverlayTimeout(seconds: Int) {
        prefs.edit { putInt("OVERLAY_TIMEOUT", seconds) }
    }

    /**
     * With no saved value, a new empty mutable list is returned that can be filled and then saved.
     */
    fun getWatchReservations(): MutableList<WatchReservation> {
        val json = prefs.getString("WATCH_RESERVATIONS", null)
        val type = object : TypeToken<MutableList<WatchReservation>>() {}.type
        return if (json != null) gson.fromJson(json, type) else mutableListOf()
    }

    fun saveWatchReservations(reservations: List<WatchReservation>) {
        prefs.edit { putString("WATCH_RESERVATIONS", gson.toJson(reservations)) }
    }

    fun getNotificationTime(): Int = prefs.getInt("NOTIFICATION_TIME", 5)

    fun saveNotificationTime(minutes: Int) {
        prefs.edit { putInt("NOTIFICATION_TIME", minutes) }
    }

    var isBackgroundPlaybackEnabled: Boolean
        get() = prefs.getBoolean("BG_PLAYBACK_ENABLED", false)
        set(value) { prefs.edit { putBoolean("BG_PLAYBACK_ENABLED", value) } }

    fun getRetryCount(): Int = prefs.getInt("RETRY_COUNT", 5)

    fun saveRetryCount(count: Int) {
        prefs.edit { putInt("RETRY_COUNT", count) }
    }

    /**
     * When nothing is saved, the absent case returns the read-only emptyList, so callers must not
     * cast the result to a mutable list.
     */
    fun getRecentChannelUrls(): List<String> {
        val json = prefs.getString("RECENT_CHANNELS", null)
        return if (json != null) {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson(json, type)
        } else {
            emptyList()
        }
    }
    
    fun saveRecentChannelUrls(urls: List<String>) {
        prefs.edit { putString("RECENT_CHANNELS", gson.toJson(urls)) }
    }

    fun getEpgUpdateInterval(): Int = prefs.getInt("EPG_UPDATE_INTERVAL_HOURS", 12)

    fun saveEpgUpdateInterval(hours: Int) {
        prefs.edit { putInt("EPG_UPDATE_INTERVAL_HOURS", hours) }
    }

    var isAudioKeepScreenOnEnabled: Boolean
        get() = prefs.getBoolean(AUDIO_KEEP_SCREEN_ON, false)
        set(value) { prefs.edit { putBoolean(AUDIO_KEEP_SCREEN_ON, value) } }

    private val GLOBAL_EPG_KEY = "LAST_EPG_UPDATE_GLOBAL"

    /**
     * Returns 0L when no update was ever saved, which compares older than any positive timestamp.
     */
    fun getLastEpgUpdateTime(): Long {
        return prefs.getLong(GLOBAL_EPG_KEY, 0L)
    }

    fun saveLastEpgUpdateTime(timestamp: Long) {
        prefs.edit { putLong(GLOBAL_EPG_KEY, timestamp) }
    }

    // EPG URL 3개 슬롯 관리
    fun getEpgUrls(): MutableList<String> {
        // A stored list is returned as saved, without padding it to three slots. Otherwise a
        // legacy GLOBAL_EPG_URL value X becomes [X, "", ""], and with neither key present three
        // blank slots come back.
        val json = prefs.getString("EPG_URLS", null)
        if (json != null && json != "[]") {
            val type = object : TypeToken<MutableList<String>>() {}.type
            return gson.fromJson(json, type)
        }
        // 기존 단일 GLOBAL_EPG_URL 사용
        val legacy = prefs.getString("GLOBAL_EPG_URL", null)
        // The legacy key is only read here and is never removed.
        if (legacy != null) {
            return mutableListOf(legacy, "", "")
        }
        val defaultUrl = ""
        if (defaultUrl.isNotEmpty()) {
            return mutableListOf(defaultUrl, "", "")
        }
        return mutableListOf("", "", "")
    }

    fun saveEpgUrls(urls: MutableList<String>) {
        // Saving an empty list stores "[]", which the getter treats like a missing value, so it
        // falls back to the legacy URL again.
        prefs.edit { putString("EPG_URLS", gson.toJson(urls)) }
    }

    // EPG 채널 매핑
    fun getEpgChannelMappings(): MutableMap<String, Int> {
        // Gson fills a string-keyed map with Int values from the stored JSON object. When nothing
        // was saved, an empty mutable map is returned.
        val json = prefs.getString("EPG_CHANNEL_MAPPINGS", null)
        return if (json != null) {
            val type = object : TypeToken<MutableMap<String, Int>>() {}.type
            gson.fromJson(json, type)
        } else {
            mutableMapOf()
        }
    }

    fun saveEpgChannelMappings(mappings: Map<String, Int>) {
        prefs.edit { putString("EPG_CHANNEL_MAPPINGS", gson.toJson(mappings)) }
    }

    var isAutoPlayEnabled: Boolean
        get() = prefs.getBoolean("AUTO_PLAY_ENABLED", false)
        set(value) { prefs.edit { putBoolean("AUTO_PLAY_ENABLED", value) } }

    fun getAutoPlayChannelUrl(): String? = prefs.getString("AUTO_PLAY_CHANNEL_URL", null)

    fun saveAutoPlayChannelUrl(url: String?) {
        // Passing null makes putString remove the key, so getAutoPlayChannelUrl then returns null.
        prefs.edit { putString("AUTO_PLAY_CHANNEL_URL", url) }
    }

    fun getLastPlayedChannelUrl(): String? = prefs.getString("LAST_PLAYED_CHANNEL_URL", null)

    fun saveLastPlayedChannelUrl(url: String?) {
        // In the same way, passing null clears the last played URL.
        prefs.edit { putString("LAST_PLAYED_CHANNEL_URL", url) }
    }

    fun getAutoPlayBluetoothDeviceAddresses(): MutableSet<String> {
        // Addresses are stored as a JSON array and read back as a mutable set, which is empty when
        // nothing was ever saved.
        val json = prefs.getString("AUTO_PLAY_BT_DEVICE_ADDRESSES", null)
        return if (json != null) {
            val type = object : TypeToken<MutableSet<String>>() {}.type
            gson.fromJson(json, type)
        } else {
            mutableSetOf()
        }
    }

    fun saveAutoPlayBluetoothDeviceAddresses(addresses: Set<String>) {
        prefs.edit { putString("AUTO_PLAY_BT_DEVICE_ADDRESSES", gson.toJson(addresses)) }
    }
}
