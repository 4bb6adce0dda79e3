package com.caldato.ir.data

import androidx.compose.ui.graphics.ImageBitmap
import com.caldato.ir.grpc.GrpcException
import com.caldato.ir.grpc.CaldatoApi
import com.caldato.ir.grpc.createTransport
import com.caldato.ir.player.PlayerController
import com.caldato.ir.player.createAudioEngine
import com.caldato.ir.proto.AudioFile
import com.caldato.ir.proto.Playlist
import com.caldato.ir.proto.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json

/**
 * App-wide state: API access, auth state, library caches, downloads and the shared
 * [PlayerController].
 */
class AppState(private val scope: CoroutineScope) {

    // ------------------------------------------------------------------ wiring
    private val services = platformServices()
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
    private val usage = DataUsageMeter(prefs, scope, services::usageBytes, services::usageLimit)

    // ------------------------------------------------------------------ API (metered transport)
    private val api = CaldatoApi(
        MeteredTransport(createTransport(services.apiBaseUrl)) { path, bytes -> usage.record(path, bytes) },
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

    private val _downloaded = MutableStateFlow<Map<Long, DownloadedAudio>>(emptyMap())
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
    private val inFlight = mutableMapOf<Long, Deferred<DownloadedAudio>>()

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
        mergeTracks(store = mergeCloudTracks(r, d, t), server = r, local = l)
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    // ------------------------------------------------------------------ player
    val player = PlayerController(scope, createAudioEngine(), ::resolveSource).also {
        // A missing or unparsable stored volume restores at full volume, 1f.
        val persistedVolume = prefs.get(K_VOLUME)?.toFloatOrNull() ?: 1f
        it.restoreVolume(persistedVolume, prefs.get(K_MUTED) == "1")
    }

    // Play tracking.
    private val playHistory = PlayHistory(
        scope = scope,
        plays = services.plays,
        api = api,
        currentAccountId = accountId@{
            // The play-history account id is only given while a session token exists and the
            // cached user id is positive; otherwise plays are tracked with a null account id.
            _user.value?.id?.takeIf { _token.value != null && it > 0 }
        },
        platform = services.kind.name.lowercase(),
        playAccount = services::playAccount,
    ).also { history -> player.setOnPlay(history::onPlay) }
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
    private val playlistsVersion = MutableStateFlow(0)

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
        scope.launch { PushEvents.libraryChanged.collect { handleLibraryPush(it) } }
        // Prefetching starts last, after the loads above have been launched.
        prefetchNext()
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
        private const val K_PUSH_TOKEN = "push_token"
        /**
         * Kept separately from K_PUSH_TOKEN so the stored token and the token last sent can be
         * compared.
         */
        private const val K_PUSH_SENT = "push_token_sent"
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
