package com.caldato.ir.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppState(
    private val scope: CoroutineScope,
    private val services: PlatformServices,
    cache: FileCache,
    private val prefs: Prefs,
) {

    /** Downloaded audio by remote id. */
    private val _downloaded = MutableStateFlow<Map<Long, DownloadedAudio>>(emptyMap())

    /** Background download progress by remote id. */
    private val _downloads = MutableStateFlow<Map<Long, DownloadProgress>>(emptyMap())

    /** Last download failure message per remote id. */
    private val downloadErrors = MutableStateFlow<Map<Long, String>>(emptyMap())

    /** In-flight downloads by remote id, so cancel can stop them. */
    private val inFlight = mutableMapOf<Long, Deferred<DownloadedAudio>>()

    /** Download queue, persisted in Prefs. */
    private val _queued = MutableStateFlow<List<Long>>(emptyList())
    private var queueWorkers = 0
    private val fromQueue = mutableSetOf<Long>()
    private val _wifiOnly = MutableStateFlow(false)
    /** True while downloads are paused waiting for Wi-Fi. */
    private val _waitingForWifi = MutableStateFlow(false)
    private var networkWatch: Job? = null

    /**
     * Returns how many ids were newly queued, or 0 when all were skipped.
     */
    fun downloadAll(tracks: List<Track>): Int {
        val remote = tracks.mapNotNull { it.remoteId }
            .distinct()
        // Ids already downloaded, in flight or queued are skipped, so repeated calls never queue
        // an id twice.
        val skip = _downloaded.value.keys + inFlight.keys + _queued.value
        val queue = remote.filter { it !in skip }
        if (queue.isEmpty()) return 0
        // Drop old failure messages for ids that get a new attempt.
        queue.forEach { id -> downloadErrors.update { it - id } }
        setQueue(_queued.value + queue)
        pumpQueue()
        return queue.size
    }

    /** Downloads a track by its remote id; fails for tracks without one. */
    private suspend fun ensureDownloaded(track: Track) = ensureDownloaded(
        track.remoteId ?: error("not a remote track"),
    )

    /** Tracks in [tracks] that have a remote id and aren't downloaded yet. */
    fun notDownloaded(tracks: List<Track>): List<Track> {
        val saved = _downloaded.value
        // Tracks without a remote id are never counted as not downloaded.
        return tracks.filter { t -> t.remoteId != null && t.remoteId !in saved }
    }

    /** Stop downloading everything — in flight or queued. */
    fun cancelAllDownloads() {
        setQueue(emptyList())
        // Cancel from a copy of the values, then clear the map.
        inFlight.values.toList().forEach { it.cancel() }
        inFlight.clear()
        _downloads.value = emptyMap()
    }

    /** Stop downloading specific tracks — in flight or queued. */
    fun cancelDownloads(tracks: List<Track>) {
        val ids = tracks.mapNotNull { it.remoteId }.toSet()
        setQueue(_queued.value.filter { it !in ids })
        ids.forEach { id -> inFlight.remove(id)?.cancel() }
        _downloads.update { it - ids }
    }

    private fun setQueue(ids: List<Long>) {
        _queued.value = ids
        // An empty queue is stored as null instead of an empty string.
        prefs.set("download_queue", ids.takeIf { it.isNotEmpty() }?.joinToString(","))
    }

    /**
     * Launch queued downloads up to 2 concurrent workers. Pauses for
     * Wi-Fi instead when Wi-Fi-only downloads are on and we're on mobile.
     */
    private fun pumpQueue() {
        if (!isLoggedIn()) return
        if (_wifiOnly.value) {
            watchNetwork()
            if (onMobileData()) {
                pauseForWifi()
                return
            }
        }
        while (queueWorkers < 2) {
            // Skip ids already downloading, such as manual singles, so one id never runs twice.
            // Return when nothing else is eligible.
            val id = _queued.value.firstOrNull { it !in inFlight } ?: return
            setQueue(_queued.value - id)
            // An id downloaded meanwhile is dropped from the queue without using a worker slot.
            if (id in _downloaded.value) continue
            queueWorkers++
            fromQueue += id
            scope.launch {
                // runCatching means a failed or cancelled download still frees its worker slot and
                // pumps the next id.
                runCatching { ensureDownloaded(id) }
                fromQueue -= id
                queueWorkers--
                pumpQueue()
            }
        }
    }

    /**
     * Always false while Wi-Fi-only is off, whatever the network.
     */
    private fun onMobileData() =
        _wifiOnly.value && services.network() == NetworkKind.Mobile

    /** Cancel queued-origin downloads and re-queue them (manual singles keep going). */
    private fun pauseForWifi() {
        _waitingForWifi.value = true
        val paused = fromQueue.filter { it in inFlight }
        // The waiting flag stays set even when nothing needs cancelling, so the watcher later
        // resumes the queue.
        if (paused.isEmpty()) return  // no queued download in flight
        // Paused ids go back to the front of the queue, ahead of the rest without duplicates, so
        // they resume first once Wi-Fi returns.
        setQueue(paused + _queued.value.filter { it !in paused })
        paused.forEach { inFlight[it]?.cancel() }
    }

    /** While Wi-Fi-only work remains, poll the connection, pausing and resuming as it changes. */
    private fun watchNetwork() {
        // Only one network watcher runs at a time.
        if (networkWatch?.isActive == true) return
        networkWatch = scope.launch {
            // The poll stops once Wi-Fi-only is turned off or no worker or queued id remains.
            while (_wifiOnly.value && (queueWorkers > 0 || _queued.value.isNotEmpty())) {
                val mobile = onMobileData()
                when {
                    // While waiting, a non-empty fromQueue means queue workers are still running
                    // on mobile data, so pause again.
                    mobile && (!_waitingForWifi.value || fromQueue.isNotEmpty()) ->
                        // On mobile data: pause if not yet waiting or queued
                        // downloads are still running.
                        pauseForWifi()
                    !mobile && _waitingForWifi.value -> {
                        _waitingForWifi.value = false
                        pumpQueue()
                    }
                }
                delay(8_000)
            }
            // Nothing left to download.
            if (_queued.value.isEmpty()) _waitingForWifi.value = false
        }
    }
}
