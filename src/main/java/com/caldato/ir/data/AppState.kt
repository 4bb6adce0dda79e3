package com.caldato.ir.data

import androidx.compose.ui.graphics.ImageBitmap
import com.caldato.ir.grpc.GrpcException
import com.caldato.ir.grpc.CaldatoApi
import com.caldato.ir.grpc.createTransport
import com.caldato.ir.player.PlayerController
import com.caldato.ir.player.createAudioEngine
import com.caldato.ir.proto.AudioFile
import com.caldato.ir.proto.Playlist
import com.caldato.ir.proto.UpdateTrackMetadataRequest
import com.caldato.ir.proto.User
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * App-wide state: API access, auth state, library caches, downloads and the shared
 * [PlayerController].
 */
class AppState(internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)) {

    // ------------------------------------------------------------------ wiring
    val services = platformServices()
    internal val prefs = services.prefs
    /**
     * Lenient decoding with unknown keys ignored and invalid values coerced to defaults lets
     * cached JSON written under an older or newer model still load.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    // ------------------------------------------------------------------ auth
    private val _token = MutableStateFlow(prefs.get(K_TOKEN))
    /**
     * A cached user that fails to decode is treated as absent rather than failing construction, so
     * a changed User schema never blocks startup.
     */
    private val _user = MutableStateFlow(prefs.get(K_USER)?.let { runCatching { json.decodeFromString<User>(it) }.getOrNull() })
    val user: StateFlow<User?> = _user

    /**
     * An unknown or missing stored theme name falls back to ThemeMode.System instead of throwing.
     */
    private val _themeMode = MutableStateFlow(
        prefs.get(K_THEME)?.let { t -> ThemeMode.entries.firstOrNull { it.name == t } } ?: ThemeMode.System,
    )
    val themeMode: StateFlow<ThemeMode> = _themeMode

    // ------------------------------------------------------------------ data-usage meter
    internal val usage = DataUsageMeter(prefs, scope, services.usageNowSeconds(), services.usageNetwork())

    // ------------------------------------------------------------------ API (metered transport)
    internal val api = CaldatoApi(
        MeteredTransport(createTransport(services.apiBaseUrl)) { path, bytes -> usageKindOf(path)?.let { usage.add(it, bytes) } },
    ) { _token.value }

    private val _login = MutableStateFlow<LoginState>(LoginState.Idle)
    val login: StateFlow<LoginState> = _login
    private var loginJob: Job? = null

    // ------------------------------------------------------------------ library caches
    private val _remote = MutableStateFlow(
        prefs.get(K_REMOTE_CACHE)
            ?.let { runCatching { json.decodeFromString<List<AudioFile>>(it) }.getOrNull() }.orEmpty(),
    )
    val remote: StateFlow<List<AudioFile>> = _remote
    val remoteLoading = MutableStateFlow(false)
    val remoteError = MutableStateFlow<String?>(null)

    private val _local = MutableStateFlow<List<Track>>(emptyList())
    val local: StateFlow<List<Track>> = _local
    val localScanning = MutableStateFlow(false)
    // Error from the last local scan, or null.
    val localError = MutableStateFlow<String?>(null)

    internal val _downloaded = MutableStateFlow<Map<Long, DownloadedAudio>>(emptyMap())
    val downloaded: StateFlow<Map<Long, DownloadedAudio>> = _downloaded

    // Audio id -> live download progress.
    private val _downloads = MutableStateFlow<Map<Long, DownloadProgress>>(emptyMap())
    val downloads: StateFlow<Map<Long, DownloadProgress>> = _downloads

    // Per-track download error messages.
    val downloadErrors = MutableStateFlow<Map<Long, String>>(emptyMap())

    /**
     * Holds one pending download per audio id so that repeated requests for the same id can share
     * a single Deferred.
     */
    internal val inFlight = mutableMapOf<Long, Deferred<DownloadedAudio>>()

    // ------------------------------------------------------------------ storage
    private val usedBytes = MutableStateFlow(0L)

    private val _storage = MutableStateFlow(StorageInfo())
    val storage: StateFlow<StorageInfo> = _storage

    // ------------------------------------------------------------------ download queue
    private val _queued = MutableStateFlow(
        prefs.get(K_DOWNLOAD_QUEUE)?.split(',')?.mapNotNull { it.toLongOrNull() }?.distinct().orEmpty(),
    )
    val queued: StateFlow<List<Long>> = _queued
    /**
     * Counts running queue workers; it is bounded by MAX_QUEUE_WORKERS.
     */
    private var queueWorkers = 0

    /** Audio ids whose download was started from the queue. */
    private val fromQueue = mutableSetOf<Long>()

    // ------------------------------------------------------------------ smart download
    private val _wifiOnly = MutableStateFlow(prefs.get(K_WIFI_ONLY) == "1")
    val wifiOnly: StateFlow<Boolean> = _wifiOnly

    /** True while queued downloads are held back for Wi-Fi. */
    private val _waitingForWifi = MutableStateFlow(false)
    val waitingForWifi: StateFlow<Boolean> = _waitingForWifi
    private var networkWatch: Job? = null

    // ------------------------------------------------------------------ merged library tracks
    val tracks: StateFlow<List<Track>> = combine(_remote, _downloaded, _local, _token) { r, d, l, t ->
        mergeTracks(remote = r, down = d, local = l, token = t)
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    // ------------------------------------------------------------------ player
    val player = PlayerController(scope, createAudioEngine(), ResolveTrack(this)).also {
        // A missing or unparsable stored volume restores at full volume, 1f.
        val persistedVolume = prefs.get(K_VOLUME)?.toFloatOrNull() ?: 1f
        it.restoreVolume(persistedVolume, prefs.get(K_MUTED) == "1")
    }

    // Play tracking.
    private val playHistory = PlayHistory(
        scope = scope,
        store = services.plays,
        api = api,
        userId = {
            // The play-history account id is only given while a session token exists and the
            // cached user id is positive; otherwise plays are tracked with a null account id.
            _user.value?.id?.takeIf { _token.value != null && it > 0 }
        },
        platform = services.kind.name.lowercase(),
        nowSeconds = NowSeconds(services),
    ).also { history -> player.onPlay = PlayProgressRecorder(history) }
    /**
     * Art lookups are cached by string key, and a null value is kept as an entry too.
     */
    private val artCache = mutableMapOf<String, ImageBitmap?>()

    // ------------------------------------------------------------------ queue UI + playlists
    val queueOpen = MutableStateFlow(false)
    val editing = MutableStateFlow<Long?>(null)
    /**
     * Stored playlists that fail to decode load as an empty list.
     */
    internal val _playlists = MutableStateFlow(
        prefs.get(K_PLAYLISTS)?.let { runCatching { json.decodeFromString<List<Playlist>>(it) }.getOrNull() }.orEmpty(),
    )
    val playlists: StateFlow<List<Playlist>> = _playlists
    internal val playlistsVersion = MutableStateFlow(0)

    /** The open playlist sheet, or null when it's closed. */
    val playlistSheet = MutableStateFlow<PlaylistSheet?>(null)

    // ---- lifecycle -------------------------------------------------------------

    init {
        // Downloaded items are reloaded before the queue is pumped, both in one coroutine, so the
        // queue runs against the current downloaded set.
        scope.launch { reloadDownloaded(); pumpQueue() }
        rescanLocal()
        // Only refresh the account and remote library when a session exists.
        if (isLoggedIn()) scope.launch { refreshUser(); refreshRemote() }
        // Register this device's push token.
        syncPushToken()
        // Refresh the library whenever a push reports a change.
        scope.launch { PushEvents.libraryChanged.collect(RefreshRemoteCollector(this@AppState)) }
        // Prefetching starts last, after the loads above have been launched.
        prefetchNext()
    }

    fun setThemeMode(mode: ThemeMode) {
        _themeMode.value = mode
        // System is stored as absent, so any unknown or missing stored value also reads back as
        // System.
        prefs.set(K_THEME, if (mode == ThemeMode.System) null else mode.name)
    }

    fun isLoggedIn() = _token.value != null

    /**
     * Start a bot login: StartBotLogin → [openUrl] the deep link → WaitBotLogin until
     * the login is confirmed or the link expires; on success the session is saved.
     */
    fun startLogin(openUrl: (String) -> Unit) {
        // Cancelling the previous job first means only one login poll runs at a time; a second
        // call replaces the first rather than racing it.
        loginJob?.cancel()
        loginJob = scope.launch {
            try {
                _login.value = LoginState.Starting
                val start = api.startBotLogin()
                _login.value = LoginState.Waiting(start.deepLink, start.expiresAt)
                // A failure to open the link is ignored, so the state stays Waiting and the user
                // can still open the deep link by hand.
                runCatching { openUrl(start.deepLink) }
                // This suspends until the login is confirmed or the server ends the wait; a
                // DEADLINE_EXCEEDED error is shown as an expired link.
                val res = api.waitBotLogin(start.code)
                saveSession(res.token, res.user)
                _login.value = LoginState.Idle
                refreshRemote()
                pumpQueue()
                playHistory.syncNow()
            } catch (e: CancellationException) {
                _login.value = LoginState.Idle
                throw e
            } catch (e: Throwable) {
                // Only GrpcException carries a status code; any other throwable gets a null code
                // and falls through to friendly().
                val msg = when ((e as? GrpcException)?.code) {
                    4 -> "The login link expired. Please try again."  // DEADLINE_EXCEEDED
                    else -> friendly(e)
                }
                _login.value = LoginState.Failed(msg)
            }
        }
    }

    /** Cancel an in-progress bot login (back to idle). */
    fun cancelLogin() {
        loginJob?.cancel()
        _login.value = LoginState.Idle
    }

    /**
     * The in-memory flows are updated before the prefs, so observers see the new session at once.
     * A null user clears the stored user.
     */
    private fun saveSession(token: String?, user: User?) {
        _token.value = token
        _user.value = user
        prefs.set(K_TOKEN, token)
        prefs.set(K_USER, user?.let { json.encodeToString(User.serializer(), it) })
    }

    /** Whether the platform can tell Wi-Fi from other networks (not on desktop). */
    val canTellNetwork: Boolean get() = services.kind != PlatformKind.Desktop

    fun setWifiOnly(on: Boolean) {
        _wifiOnly.value = on
        prefs.set(K_WIFI_ONLY, if (on) "1" else null)
        // Turning Wi-Fi-only off clears the waiting flag before pumpQueue, so the queue is not
        // shown as blocked.
        if (!on) _waitingForWifi.value = false
        pumpQueue()
    }

    /** Persists volume and mute; full volume and unmuted are stored as absent. */
    fun saveVolume() {
        val s = player.state.value
        // Any volume of 1.0 or above is stored as absent, so it reads back as full volume.
        prefs.set(K_VOLUME, if (s.volume >= 1.0f) null else s.volume.toString())
        prefs.set(K_MUTED, if (s.muted) "1" else null)
    }

    /** Reacts whenever the track worth prefetching next changes, and starts its download. */
    private fun prefetchNext() {
        scope.launch {
            // distinctUntilChanged drops repeats, so other player state updates (position, volume)
            // do not re-run the prefetch.
            PrefetchCandidateFlow(player.state).distinctUntilChanged().collect(PrefetchNextCollector(this@AppState))
        }
    }

    /** Hands the stored push token to [PushEvents] and registers it while a session exists. */
    private fun syncPushToken() {
        prefs.get(K_PUSH_TOKEN)?.let { PushEvents.onToken(it) }
        scope.launch {
            // This pairs the session token with the push token. collectLatest abandons an
            // in-flight registration when either value changes.
            combine(_token, PushEvents.token, ::syncPushTokenPair)
                .collectLatest { pair -> syncPushToken(pair) }
        }
    }

    /** Sign out on the server (ignoring failures) and clear the local session, library and playlists. */
    fun logout() {
        scope.launch {
            // Server sign-out failures are ignored so the local session is always cleared, even
            // when offline.
            runCatching { api.logout() }
            saveSession(null, null)
            _remote.value = emptyList()
            _playlists.value = emptyList()
            prefs.set(K_PLAYLISTS, null)
            prefs.set(K_REMOTE_CACHE, null)
        }
    }

    // ---- Remote account + library ------------------------------------------------------
    // Re-fetch the signed-in user. Only an unauthenticated error clears the session.
    private suspend fun refreshUser() {
        try {
            val me = api.getMe()
            prefs.set(K_USER, json.encodeToString(me))
            _user.value = me
        } catch (e: GrpcException) {
            if (e.isUnauthenticated) saveSession(null, null)
        } catch (_: Throwable) { /* keep the cached user */
        }
    }

    fun refreshRemote() {
        // The loading flag stops a second fetch from starting while one is in flight; it is set
        // inside the coroutine, so two calls in the same instant can both pass.
        if (!isLoggedIn() || remoteLoading.value) return
        scope.launch {
            remoteLoading.value = true
            try {
                val all = api.listAllMyAudioFiles()
                _remote.value = all
                remoteError.value = null
                attempt { refreshPlaylists() }
                // Playlists and history are refreshed only after the library load succeeds, so
                // they are skipped when listing fails.
                playHistory.syncNow()
                // The cache is written last, so a failure in the steps above leaves the previous
                // cached library in place.
                prefs.set(K_REMOTE_CACHE, json.encodeToString(all))
            } catch (e: GrpcException) {
                if (e.isUnauthenticated) saveSession(null, null)
                remoteError.value = friendly(e)
            } catch (e: Throwable) {
                remoteError.value = friendly(e)
            } finally {
                remoteLoading.value = false
            }
        }
    }

    fun audio(id: Long): AudioFile? = audioFor(id)

    /** Mark [track] as being edited, or clear the editor when it isn't in the remote library. */
    fun editTrack(track: Track) {
        val rid = track.remoteId
        editing.value = if (rid != null && audioFor(rid) != null) rid else null
    }

    /** Push edited metadata to the server and patch the local copy; returns an error message, or null on success. */
    suspend fun updateTrackMetadata(req: UpdateTrackMetadataRequest): String? =
        try {
            val updated = api.updateTrackMetadata(req)
            // Only the entry with the same id is replaced; if the track is no longer in the list,
            // the local copy is left unchanged.
            _remote.update { it.map { f -> if (f.id == updated.id) updated else f } }
            prefs.set(K_REMOTE_CACHE, json.encodeToString(_remote.value))
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: GrpcException) {
            if (e.isUnauthenticated) saveSession(null, null)
            friendly(e)
        } catch (e: Throwable) {
            friendly(e)
        }

    fun addToPlaylist(tracks: List<Track>) {
        val ids = tracks.mapNotNull { it.remoteId }.filter { audioFor(it) != null }
        // No sheet is opened when none of the tracks is in the remote library.
        if (ids.isEmpty()) return
        // A single track shows its own title; a larger selection shows a count of the ids that
        // passed the filter, e.g. "3 songs".
        val title = tracks.singleOrNull()?.title ?: "${ids.size} songs"
        playlistSheet.value = PlaylistSheet.AddTo(ids, title)
    }

    /** Open the Name dialog in create (null) mode with the given selection. */
    fun newPlaylist(audioIds: List<Long>) {
        playlistSheet.value = PlaylistSheet.Name(null, audioIds)
    }

    fun renamePlaylist(p: Playlist) {
        playlistSheet.value = PlaylistSheet.Name(p, emptyList())
    }
    suspend fun createPlaylist(name: String, audioIds: List<Long>): String? = attempt {
        playlistChanged(api.createPlaylist(name, audioIds))
    }
    suspend fun savePlaylistName(id: Long, name: String): String? = attempt {
        playlistChanged(api.renamePlaylist(id, name))
    }
    suspend fun addToPlaylist(id: Long, audioIds: List<Long>): String? = attempt {
        playlistChanged(api.addToPlaylist(id, audioIds))
    }

    fun removeFromPlaylist(id: Long, audioIds: List<Long>, onError: (String) -> Unit) {
        // Fire-and-forget: errors reach onError only, and success calls nothing.
        scope.launch { attempt { removeFromPlaylist(id, audioIds) }?.let(onError) }
    }
    fun reorderPlaylist(id: Long, audioIds: List<Long>, onError: (String) -> Unit) {
        scope.launch { attempt { reorderPlaylist(id, audioIds) }?.let(onError) }
    }
    fun deletePlaylist(id: Long, onError: (String) -> Unit) {
        // The local list is filtered only after the server delete succeeds; a failed delete leaves
        // it unchanged.
        scope.launch { attempt { deletePlaylistRemote(id) }?.let(onError) }
    }

    internal fun playlistChanged(p: Playlist) {
        // Replaces any playlist with the same id, then sorts newest updatedAt first, so an edited
        // playlist moves to the top.
        val next = (_playlists.value.filterNot { it.id == p.id } + p).sortedWith(playlistsByUpdatedAtDescending)
        savePlaylists(next)
        // Bumped on every change so observers see a new value even when the list compares equal.
        playlistsVersion.update { it + 1 }
    }

    internal fun savePlaylists(next: List<Playlist>) {
        _playlists.value = next
        // The persisted copy is written right after the in-memory flow, keeping both in step.
        prefs.set(K_PLAYLISTS, json.encodeToString(ListSerializer(Playlist.serializer()), next))
    }

    // Runs the block and returns a user-facing error message, or null on success.
    private suspend fun attempt(block: suspend () -> Unit): String? = try {
        block(); null
    } catch (e: CancellationException) {
        throw e
    } catch (e: GrpcException) {
        // An unauthenticated call clears the stored session before the message is built.
        if (e.isUnauthenticated) saveSession(null, null)
        friendly(e)
    } catch (t: Throwable) {
        friendly(t)
    }

    fun deleteFromLibrary(track: Track, onError: (String) -> Unit = {}) {
        scope.launch {
            val m = removeRemote(track)
            if (m != null) onError(m)
        }
    }

    private suspend fun removeRemote(track: Track): String? {
        // Tracks without a remoteId have nothing on the server, so this returns null and onError
        // is never called.
        val id = track.remoteId ?: return null
        return try {
            api.deleteMyAudioFiles(listOf(id))
            _remote.update { it.filterNot { f -> f.id == id } }
            // The trimmed list is written back to prefs so the removed file stays gone from the
            // cached library on the next start.
            prefs.set(K_REMOTE_CACHE, json.encodeToString(ListSerializer(AudioFile.serializer()), _remote.value))
            // The offline copy is removed only after the server delete succeeds, so a failed call
            // leaves the download in place.
            if (id in _downloaded.value) {
                services.offline.delete(id)
                reloadDownloaded()
            }
            null
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general Throwable catch so a cancelled coroutine
            // still stops, rather than being turned into an error message.
            throw e
        } catch (e: GrpcException) {
            // An unauthenticated failure also clears the stored session, and the caller still gets
            // the message from friendly().
            if (e.isUnauthenticated) saveSession(null, null)
            friendly(e)
        } catch (e: Throwable) {
            friendly(e)
        }
    }

    fun rescanLocal() {
        val src = services.local ?: return
        // A scan already running makes this call a no-op; a second scan would race on _local and
        // localScanning.
        if (localScanning.value) return
        scope.launch {
            localScanning.value = true
            try {
                _local.value = src.scan()
                localError.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                localError.value = e.message ?: "Could not scan local music"
            } finally {
                // Cleared in finally so a failed or cancelled scan cannot leave localScanning
                // stuck at true.
                localScanning.value = false
            }
        }
    }

    internal suspend fun reloadDownloaded() {
        _downloaded.value = services.offline.list().associateBy { it.audioId }
        usedBytes.value = services.offline.usedBytes()
    }

    fun isDownloaded(track: Track): Boolean =
        track.remoteId?.let { it in _downloaded.value } ?: false

    private fun audioFor(id: Long): AudioFile? {
        // The remote list wins; a downloaded entry is used only when the file is no longer listed
        // remotely.
        _remote.value.firstOrNull { it.id == id }?.let { return it }
        val d = _downloaded.value[id] ?: return null
        return AudioFile(
            id = d.audioId, title = d.title, performer = d.performer,
            fileName = d.fileName, mimeType = d.mimeType, duration = d.duration,
            fileSize = d.fileSize,
        )
    }

    /** Downloads one track; returns the result of [downloadAll]. */
    fun download(track: Track): Int = downloadAll(listOf(track))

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
        prefs.set(K_DOWNLOAD_QUEUE, ids.takeIf { it.isNotEmpty() }?.joinToString(","))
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
        while (queueWorkers < MAX_QUEUE_WORKERS) {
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
                delay(NETWORK_CHECK_MS)
            }
            // Nothing left to download.
            if (_queued.value.isEmpty()) _waitingForWifi.value = false
        }
    }

    /** Fetches the audio for a song, downloading it if needed; concurrent callers share one download. */
    internal suspend fun ensureDownloaded(id: Long): DownloadedAudio {
        _downloaded.value[id]?.let { return it }
        // A song fetched directly leaves the queue so it isn't fetched a second time from there.
        if (id in _queued.value) setQueue(_queued.value - id)
        if (!isLoggedIn()) error("Sign in to download this song")

        // getOrPut shares one Deferred per id, so a second caller awaits the same download instead
        // of starting another. The map is only touched from the main-thread scope, which keeps
        // this check-then-insert from racing.
        val job = inFlight.getOrPut(id) {
            scope.async {
                val audio = audioFor(id) ?: error("Song not found in your library")
                // Clears any earlier error for this song before the new attempt reports progress.
                downloadErrors.update { it - id }
                _downloads.update { it + (id to DownloadProgress(0, audio.fileSize)) }
                val track = audio.toTrack()
                val main = audio.mainArtist(track.artist)
                // Downloaded bytes are counted in chunks of 1 MiB, not per callback.
                var uncounted = 0L
                fun flushUsage() {
                    usage.add(UsageKind.Songs, uncounted, id, main, track.title)
                    uncounted = 0
                }
                try {
                    val downloaded = services.offline.download(api, audio, { n ->
                        uncounted += n
                        if (uncounted >= 1024 * 1024) flushUsage()
                    }, { done, total -> _downloads.update { it + (id to DownloadProgress(done, total)) } })
                    _downloaded.update { it + (id to downloaded) }
                    usedBytes.value = services.offline.usedBytes()
                    downloaded
                } catch (e: Throwable) {
                    // Cancellation is not shown to the user as an error, but is rethrown so the
                    // coroutine still ends as cancelled.
                    if (e !is CancellationException) downloadErrors.update { it + (id to friendly(e)) }
                    throw e
                } finally {
                    // Runs on success, failure and cancellation, so bytes below the 1 MiB
                    // threshold are still recorded once.
                    flushUsage()
                    _downloads.update { it - id }
                    // Removing the entry last lets a later call after a failure or cancellation
                    // start a fresh download rather than rethrowing the old result.
                    inFlight.remove(id)
                }
            }
        }
        return job.await()
    }

    fun cancelDownload(track: Track) = cancelDownloads(listOf(track))

    fun deleteDownload(track: Track) {
        val id = track.remoteId ?: return
        scope.launch { deleteDownloads(listOf(id)) }
    }

    fun refreshStorage() {
        scope.launch {
            val offline = services.offline
            val downloads = offline.list().sumOf { it.fileSize }
            // App data is estimated from the character length of each stored preference value,
            // with a missing key counting as 0.
            val appData = listOf(
                K_REMOTE_CACHE, K_PLAYLISTS, K_USER,
                "data_usage", "pending_plays", "downloads",
            ).sumOf { (prefs.get(it)?.length ?: 0).toLong() }
            // Artwork and partial sizes fall back to 0 on failure, while free space becomes null,
            // so an unknown free size stays distinct from zero.
            val artwork = runCatching { offline.artworkBytes() }.getOrDefault(0L)
            val partial = runCatching { offline.partialBytes() }.getOrDefault(0L)
            val free = runCatching { offline.freeBytes() }.getOrNull()
            _storage.value = StorageInfo(
                downloads,
                artwork,
                partial,
                appData,
                free,
            )
        }
    }

    fun clearArtworkCache() {
        scope.launch {
            services.offline.clearArtwork()
            artCache.clear()
            // This starts a new launch, so the storage totals are recomputed after the artwork is
            // cleared.
            refreshStorage()
        }
    }

    fun clearPartialDownloads() {
        scope.launch {
            // Keep the partial files of downloads that are still in flight.
            val ids = inFlight.keys.toSet()
            services.offline.clearPartial(ids)
            refreshStorage()
        }
    }

    // ---- Playback -------------------------------------------------------

    internal suspend fun resolve(track: Track): String {
        // A local file always wins.
        track.localUri?.let { return it }
        val remoteId = track.remoteId ?: error("Track has no source")
        // Cache-first: if this track is downloaded, play it from local storage.
        val cached = services.offline.playableUri(remoteId)
        // A file URI alone is not enough; the id must also be in the downloaded map, so a leftover
        // file with no record is fetched again.
        if (cached != null && remoteId in _downloaded.value) return cached
        // Not downloaded yet: fetch it now, without treating it as a queue download.
        fromQueue.remove(remoteId)
        ensureDownloaded(track)
        // The download should have produced a playable file; if the URI is still null, resolution
        // fails with an error.
        return services.offline.playableUri(remoteId) ?: error("Downloaded file is missing")
    }

    fun play(tracks: List<Track>, index: Int) {
        player.playQueue(tracks, index)
    }

    /** Album art for a track, or null. Remote artwork is cached on disk. */
    suspend fun artwork(track: Track): ImageBitmap? {
        if (!track.hasArtwork) return null
        // A key stored with null counts as present, so a track whose artwork came back null is not
        // fetched again.
        if (track.key in artCache) return artCache[track.key]
        val img = try {
            when (track.source) {
                TrackSource.Local -> services.local?.artwork(track)
                TrackSource.Remote -> remoteArtwork(track.remoteId!!)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops; the broader catch
            // below would otherwise swallow it.
            throw e
        } catch (e: Throwable) {
            // Failures return null without caching, so the next call for this track retries the
            // load.
            return null
        }
        // The cache is dropped whole rather than evicted per entry; once it passes 300 keys, every
        // later track reloads.
        if (artCache.size > 300) artCache.clear()   // bound memory; re-decode from disk cache as needed
        artCache[track.key] = img
        return img
    }

    private suspend fun remoteArtwork(id: Long): ImageBitmap? {
        // Disk cache first.
        val bytes = services.offline.loadArtwork(id) ?: run {
            // When signed out there is no disk copy and no network call, so remote artwork is
            // null.
            if (!isLoggedIn()) return null
            val t = api.thumbnail(id)
            // Record the download in the usage meter: payload plus framing and metadata overhead.
            val a = audioFor(id)
            usage.add(
                UsageKind.Artwork,
                bytes = t.data.size + 5L + MeteredTransport.CALL_OVERHEAD,
                audioId = id,
                artist = a.mainArtist(),
                title = a?.toTrack()?.title ?: "",
            )
            // The usage meter is charged before this check, so an empty thumbnail still counts as
            // a download but is never saved to disk.
            if (t.data.isEmpty()) return null
            services.offline.saveArtwork(id, t.data)
            t.data
        }
        return withContext(services.io) { decodeRemoteArtwork(bytes) }
    }

    companion object {
        private const val K_TOKEN = "session_token"
        private const val K_USER = "session_user"
        private const val K_REMOTE_CACHE = "remote_library"
        private const val K_PLAYLISTS = "playlists"
        private const val K_THEME = "theme_mode"
        private const val K_VOLUME = "volume"
        private const val K_MUTED = "volume_muted"
        private const val K_DOWNLOAD_QUEUE = "download_queue"
        private const val K_WIFI_ONLY = "wifi_only_downloads"
        /**
         * Interval, in milliseconds, between network checks: 8,000 ms is 8 seconds.
         */
        private const val NETWORK_CHECK_MS = 8_000L
        // Push-token registration keys.
        internal const val K_PUSH_TOKEN = "push_token"
        /**
         * Kept separately from K_PUSH_TOKEN so the stored token and the token last sent can be
         * compared.
         */
        internal const val K_PUSH_SENT = "push_token_sent"
        /** Maximum number of concurrent queue download workers. */
        private const val MAX_QUEUE_WORKERS = 2

        /** User-facing message for [e]. gRPC codes: 14 = UNAVAILABLE, 16 = UNAUTHENTICATED. */
        fun friendly(e: Throwable): String = when {
            // 14 is the gRPC UNAVAILABLE status code.
            e is GrpcException && e.code == 14 -> "Can't reach the server. Check your connection."
            // 16 is the gRPC UNAUTHENTICATED status code.
            e is GrpcException && e.code == 16 -> "Your session expired. Please sign in again."
            // Any other gRPC failure shows the server's message, or a generic text when the
            // message is null.
            e is GrpcException -> e.message ?: "Server error"
            else -> e.message ?: e.toString()
        }

    }
}
