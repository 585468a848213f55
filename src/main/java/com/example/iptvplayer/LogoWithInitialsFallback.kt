/*
 * Draws a channel logo from the first of several candidate URLs that can be fetched and decoded,
 * or a circle of initials while none is available. Decoded bitmaps go into an LRU cache shared
 * across the process. produceState first answers from the cache at once, and only then fetches the
 * candidates in order on the IO dispatcher through the shared OkHttp client. A change to the
 * candidates or to the refresh token restarts the load.
 */
package com.example.iptvplayer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isFinite
import androidx.compose.ui.unit.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// Decoded logos by URL, bounded by bitmap bytes, so list rows scrolled back in don't refetch.
private object LogoBitmapCache : LruCache<String, Bitmap>(8 * 1024 * 1024) {
    /**
     * Entries are sized in bytes, so the 8 MiB limit counts pixel memory rather than entries. A
     * single bitmap larger than the limit is evicted straight away.
     */
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}

/**
 * Shows the first logo URL that loads. Until one does, or if none does, shows the label's
 * initials in a circle.
 */
@Composable
fun LogoWithInitialsFallback(
    logoCandidates: List<String>,
    fallbackLabel: String,
    modifier: Modifier = Modifier,
    isCompactOutlined: Boolean = false,
    iconRefreshToken: Any? = null
) {
    // The initial value comes from the cache, so a cached logo appears on the first frame without
    // the initials flashing first.
    val bitmap by produceState(
        initialValue = logoCandidates.firstNotNullOfOrNull { LogoBitmapCache.get(it) },
        logoCandidates,
        iconRefreshToken
    ) {
        // Clears a logo left over from previous keys before loading the new ones.
        value = logoCandidates.firstNotNullOfOrNull { LogoBitmapCache.get(it) }
        // On a cache miss the fetch runs off the main thread. Candidates are tried in order and
        // the first that decodes wins, so a later URL is fetched only if every earlier one failed.
        if (value == null) {
            value = withContext(Dispatchers.IO) {
                logoCandidates.firstNotNullOfOrNull { fetchLogoBitmap(it) }
            }
        }
    }

    val loaded = bitmap
    if (loaded != null) {
        // The conversion is remembered per bitmap, so it runs once rather than on every
        // recomposition.
        val imageBitmap = remember(loaded) { loaded.asImageBitmap() }
        Image(
            bitmap = imageBitmap,
            contentDescription = fallbackLabel,
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
    } else {
        // The outlined form is a gray ring with no fill. The default form is a filled circle in
        // the theme's secondary container colour.
        val circleModifier = if (isCompactOutlined) {
            modifier.clip(CircleShape).border(1.dp, Color.Gray, CircleShape)
        } else {
            modifier.clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer)
        }
        BoxWithConstraints(modifier = circleModifier, contentAlignment = Alignment.Center) {
            // The text scales with the circle, so a 24.dp icon and a 48.dp logo both fit.
            val side = min(maxWidth, maxHeight)
            // For example, a 48.dp circle gives a font size of 19.2.dp, converted to sp.
            val fontSize = if (side.isFinite) {
                with(LocalDensity.current) { (side * 0.4f).toSp() }
            } else {
                // Unbounded constraints leave no side to scale from, so the inherited text size is
                // used instead.
                LocalTextStyle.current.fontSize
            }
            Text(
                text = logoInitials(fallbackLabel),
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                color = if (isCompactOutlined) Color.Gray else MaterialTheme.colorScheme.onSecondaryContainer,
                maxLines = 1,
                softWrap = false
            )
        }
    }
}

// First letters of the first two words, or the first two characters of a single word.
private fun logoInitials(label: String): String {
    // The label is trimmed and then split on runs of whitespace. The filter drops the single empty
    // string that a blank label produces.
    val words = label.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return when {
        words.isEmpty() -> ""
        // For example, "news" gives "NE", "Seoul Music Channel" gives "SM", and a blank label
        // leaves the circle empty.
        words.size == 1 -> words[0].take(2)
        else -> "${words[0].first()}${words[1].first()}"
    }.uppercase()
}

// Blocking; call on an IO thread. Returns null on any network or decode failure.
private fun fetchLogoBitmap(url: String): Bitmap? {
    // The cache is checked a second time because another caller may have stored this URL after
    // produceState looked.
    LogoBitmapCache.get(url)?.let { return it }
    return try {
        val request = Request.Builder().url(url).build()
        // use closes the response and its body on every path, including the early return on an
        // unsuccessful status.
        NetworkClient.okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            // A missing body, or data that BitmapFactory cannot decode, gives null. Null is never
            // cached, so the URL is tried again on the next load.
            val bitmap = response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
            if (bitmap != null) LogoBitmapCache.put(url, bitmap)
            bitmap
        }
    } catch (e: Exception) {
        // Also covers a malformed URL rejected by Request.Builder. The caller then moves on to the
        // next candidate.
        null
    }
}
