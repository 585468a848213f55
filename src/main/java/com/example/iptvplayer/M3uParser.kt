/*
 * Turns M3U playlist text into a list of Channel objects, dropping repeated URLs. A line-by-line
 * state machine is used: an #EXTINF line loads the attributes and arms expectingUrl, KODIPROP
 * lines overwrite the DRM fields, and the next non-comment line becomes the URL, builds the
 * channel and resets the state. parseDrmHeaders turns a JSON header string into a map, and
 * sanitizeUrl normalizes logo URLs to https or drops them.
 */
package com.example.iptvplayer

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.net.URLDecoder
import kotlin.text.Regex
import kotlin.text.RegexOption

object M3uParser {

    private val gson = Gson()
    /**
     * TypeToken keeps the generic type, so Gson returns Map<String, String> rather than a raw map.
     */
    private val mapType = object : TypeToken<Map<String, String>>() {}.type

    fun parse(content: String): List<Channel> {
        val channels = mutableListOf<Channel>()

        var currentTvgId = ""
        var currentTvgName = ""
        var currentTvgLogo: String? = null
        var currentTvgChno: String? = null
        var currentGroupTitle: String? = null
        var currentDrmScheme: String? = null
        var currentDrmLicenseUrl: String? = null
        var currentDrmHeaders: Map<String, String>? = null
        var expectingUrl = false

        content.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()

            if (line.isEmpty()) return@forEach

            when {
                line.startsWith("#EXTINF:") -> {
                    expectingUrl = true
                    // When an attribute is missing, substringAfter returns the empty default, and
                    // substringBefore keeps it empty. For example, tvg-id="bbc1" yields "bbc1".
                    currentTvgId = line.substringAfter("tvg-id=\"", "").substringBefore("\"")
                    currentTvgName = line.substringAfter("tvg-name=\"", "").substringBefore("\"")

                    if (currentTvgName.isEmpty()) {
                        // Falls back to the text after the last comma, so `#EXTINF:-1
                        // tvg-id="x",News HD` gives "News HD". A name that contains a comma keeps
                        // only its last part.
                        currentTvgName = line.substringAfterLast(",").trim()
                    }

                    currentTvgLogo = sanitizeUrl(line.substringAfter("tvg-logo=\"", "").substringBefore("\""))
                    currentTvgChno = line.substringAfter("tvg-chno=\"", "").substringBefore("\"").takeIf { it.isNotEmpty() }
                    currentGroupTitle = line.substringAfter("group-title=\"", "").substringBefore("\"").takeIf { it.isNotEmpty() }

                    currentDrmScheme = line.substringAfter("drm_scheme=\"", "").substringBefore("\"").takeIf { it.isNotEmpty() }
                    currentDrmLicenseUrl = line.substringAfter("drm_license_url=\"", "").substringBefore("\"").takeIf { it.isNotEmpty() }

                    // drm_headers is not double-quoted, so the value is cut at the next " drm_" or
                    // " group-" attribute. For example, `drm_headers='{"a":"b"}' group-title="X"`
                    // yields `'{"a":"b"}'`.
                    val headerStr = line.substringAfter("drm_headers=", "")
                        .substringBefore(" drm_")
                        .substringBefore(" group-")
                        .trim()
                    currentDrmHeaders = parseDrmHeaders(headerStr)
                }
                // These lines only take effect after the #EXTINF line, because #EXTINF resets both
                // DRM fields from its own attributes.
                line.startsWith("#KODIPROP:inputstream.adaptive.license_type=") -> {
                    currentDrmScheme = line.substringAfter("=")
                }
                line.startsWith("#KODIPROP:inputstream.adaptive.license_key=") -> {
                    currentDrmLicenseUrl = line.substringAfter("=")
                }
                // All other directives, such as #EXTM3U, are ignored.
                line.startsWith("#") -> return@forEach
                // A non-comment line that no #EXTINF armed is dropped.
                expectingUrl -> {
                    val finalUrl = if (line.startsWith("pipe://")) {
                        line.substringAfter("-i \"").substringBefore("\"")
                    } else {
                        line
                    }

                    channels.add(
                        Channel(
                            id = currentTvgId.ifBlank { finalUrl },
                            name = currentTvgName,
                            logo = currentTvgLogo,
                            url = finalUrl,
                            channelNumber = currentTvgChno,
                            groupTitle = currentGroupTitle,
                            drmScheme = currentDrmScheme,
                            drmLicenseUrl = currentDrmLicenseUrl,
                            drmHeaders = currentDrmHeaders
                        )
                    )

                    // Resetting keeps the attributes of one entry from leaking into the next.
                    currentTvgId = ""
                    currentTvgName = ""
                    currentTvgLogo = null
                    currentTvgChno = null
                    currentGroupTitle = null
                    currentDrmScheme = null
                    currentDrmLicenseUrl = null
                    currentDrmHeaders = null
                    expectingUrl = false
                }
            }
        }

        // Keep only the first channel for each URL
        val seenUrls = HashSet<String>()
        // HashSet.add returns false for a URL already seen, so only the first channel with each
        // URL is kept.
        return channels.filter { channel ->
            seenUrls.add(channel.url)
        }
    }

    private fun parseDrmHeaders(headerStr: String): Map<String, String>? {
        // A blank string or malformed JSON gives null. Only JsonSyntaxException is caught, so
        // other exceptions reach the caller.
        if (headerStr.isBlank()) return null
        return try {
            val cleanStr = headerStr.trim().removeSurrounding("'")
            gson.fromJson(cleanStr, mapType)
        } catch (e: JsonSyntaxException) {
            Log.e("M3uParser", "Failed to parse DRM headers JSON", e)
            null
        }
    }

    private fun sanitizeUrl(rawUrl: String): String? {
        // "None" in any case is treated the same as a missing logo.
        if (rawUrl.isBlank() || rawUrl.equals("None", ignoreCase = true)) return null

        val regex = Regex("^https?://(https?(:|%3A).*)", RegexOption.IGNORE_CASE)
        val matchResult = regex.find(rawUrl)

        var cleanedUrl = matchResult?.groupValues?.get(1) ?: rawUrl

        try {
            if (cleanedUrl.contains("%")) {
                // Decoding also turns '+' into a space. If decoding fails, the undecoded value is
                // kept and only a warning is logged.
                cleanedUrl = URLDecoder.decode(cleanedUrl, "UTF-8")
            }
        } catch (e: Exception) {
            Log.w("M3uParser", "URL decode failed for: $rawUrl")
        }

        if (cleanedUrl.startsWith("https://http://", ignoreCase = true) ||
            cleanedUrl.startsWith("https://https://", ignoreCase = true)
        ) {
            cleanedUrl = cleanedUrl.substring(8)
        }
        else if (cleanedUrl.startsWith("http://http://", ignoreCase = true) ||
            cleanedUrl.startsWith("http://https://", ignoreCase = true)
        ) {
            cleanedUrl = cleanedUrl.substring(7)
        }

        if (cleanedUrl.startsWith("http://", ignoreCase = true)) {
            // Every plain-http logo URL is rewritten to https.
            cleanedUrl = cleanedUrl.replaceFirst("http://", "https://", ignoreCase = true)
        }

        // Values that still don't start with http, such as relative paths, are dropped as null.
        return if (cleanedUrl.startsWith("http", ignoreCase = true)) cleanedUrl else null
    }
}
