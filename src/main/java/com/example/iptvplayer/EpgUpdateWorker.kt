/*
 * Downloads an EPG file for one playlist source in a background WorkManager job, swaps it into the
 * cache slot for its index, and queues the next run. doWork reads the playlist id, URL, index and
 * force flag from the input data, and unless forced it runs only on Wi-Fi. The body is streamed
 * into a temp file that is then renamed over the cache file, so the cache file is replaced only by
 * a complete download. Once the inputs are read, every exit path calls scheduleNextWork, which
 * keeps a per-index chain of delayed one-time requests alive.
 */
package com.example.iptvplayer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okio.buffer
import okio.sink

class EpgUpdateWorker(private val appContext: Context, workerParams: WorkerParameters)
    : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // A missing playlist_id or epg_url fails without calling scheduleNextWork, so no further
        // run is chained for that index.
        val playlistId = inputData.getString("playlist_id") ?: return Result.failure()
        val epgUrl = inputData.getString("epg_url") ?: return Result.failure()
        val epgIndex = inputData.getInt("epg_index", 0)
        val fromUiRefresh = inputData.getBoolean("force_update", false)

        // Manual refreshes skip the network check. For scheduled runs, a null capabilities object
        // (no active network) or a non-Wi-Fi transport makes the comparison fail, so the download
        // is skipped but the next run is still queued.
        if (!fromUiRefresh) {
            val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true) {
                scheduleNextWork(playlistId, epgUrl, epgIndex)
                return Result.failure()
            }
        }

        try {
            val request = Request.Builder().url(epgUrl).build()
            val response = NetworkClient.okHttpClient.newCall(request).execute()

            // Non-2xx responses are closed here, because the finally block below is not reached on
            // this path.
            if (!response.isSuccessful) {
                response.close()
                scheduleNextWork(playlistId, epgUrl, epgIndex)
                return Result.failure()
            }

            val body = response.body ?: throw IOException("Response body is null.")
            val cacheFile = EpgCacheManager.getEpgFile(appContext, epgIndex)

            // Download into a temp file first, then move it over the cached EPG
            var tempFile: File? = null
            try {
                tempFile = File.createTempFile("epg_temp", ".xml", appContext.cacheDir)

                // okio copies the stream straight to disk, so the whole guide is never held in
                // memory, and use closes both the source and the sink even if the copy throws.
                body.source().use { resBody ->
                    tempFile.sink().buffer().use { cacheBuf ->
                        cacheBuf.writeAll(resBody)
                    }
                }

                // renameTo reports failure by returning false instead of throwing. The temp file
                // is deleted so that partial downloads don't pile up in cacheDir.
                val success = tempFile.renameTo(cacheFile)
                if (!success) {
                    tempFile.delete()
                    scheduleNextWork(playlistId, epgUrl, epgIndex)
                    return Result.failure()
                }
            } catch (e: Exception) {
                tempFile?.delete()
                scheduleNextWork(playlistId, epgUrl, epgIndex)
                return Result.failure()
            } finally {
                // Runs on success, rename failure and copy exceptions alike, so the response is
                // always released.
                response.close()
            }

            // Reached only after a successful rename, so the stored time reflects a cache file
            // that was actually replaced.
            AppPreferences(appContext).saveLastEpgUpdateTime(System.currentTimeMillis())
            scheduleNextWork(playlistId, epgUrl, epgIndex)
            return Result.success()
        } catch (e: Exception) {
            scheduleNextWork(playlistId, epgUrl, epgIndex)
            return Result.failure()
        }
    }

    /**
     * Chains the next update by queuing a delayed request with the same inputs, using the hour
     * interval from preferences.
     */
    private fun scheduleNextWork(playlistId: String, epgUrl: String, epgIndex: Int) {
        val prefs = AppPreferences(appContext)
        val intervalHours = prefs.getEpgUpdateInterval()

        // An interval of zero or less ends the chain, which turns off automatic updates.
        if (intervalHours <= 0) return

        // force_update is false, so chained runs do the Wi-Fi check.
        val data = workDataOf(
            "playlist_id" to playlistId,
            "epg_url" to epgUrl,
            "epg_index" to epgIndex,
            "force_update" to false
        )

        val nextRequest = OneTimeWorkRequestBuilder<EpgUpdateWorker>()
            .setInitialDelay(intervalHours.toLong(), TimeUnit.HOURS)
            .setInputData(data)
            .build()

        // There is one unique name per index, for example "epg_update_global.2", and REPLACE drops
        // any queued request under that name, so repeated refreshes don't stack up runs.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            "epg_update_global.$epgIndex",
            ExistingWorkPolicy.REPLACE,
            nextRequest
        )
    }
}
