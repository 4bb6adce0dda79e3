package com.caldato.ir.data

import com.caldato.ir.grpc.GrpcException
import com.caldato.ir.grpc.CaldatoApi
import com.caldato.ir.player.PlayerController
import com.caldato.ir.proto.AudioFile
import com.caldato.ir.proto.Playlist
import com.caldato.ir.proto.User
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json

/**
 * App-level state and repository.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AppState(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    val services = PlatformServices()
    private val prefs = services.prefs
    private val json = Json { ignoreUnknownKeys = true }

    // --- theme (persisted) ---
    private val _themeMode = MutableStateFlow(
        when (prefs.get("theme_mode")) {
            "Light" -> ThemeMode.Light
            "Dark" -> ThemeMode.Dark
            else -> ThemeMode.System
        },
    )
    val themeMode: StateFlow<ThemeMode> = _themeMode
    fun setThemeMode(mode: ThemeMode) {
        _themeMode.value = mode
        // System is stored as absent, so any unknown or missing stored value also reads back as
        // System.
        prefs.set("theme_mode", if (mode == ThemeMode.System) null else mode.name)
    }

    // --- data-usage meter ---
    val usage = DataUsageMeter(scope)

    val api = CaldatoApi(
        client = GrpcWebClient(
            baseUrl = prefs.get("server_url") ?: DefaultServer,
            onUnauthenticated = { logout() },
            onResponseBytes = usage::addDown,
            onRequestBytes = usage::addUp,
        ),
    )

    // --- auth ---
    private val _token = MutableStateFlow(prefs.get("session_token"))
    /**
     * A stored user that no longer decodes is treated as null, while the token is kept.
     */
    private val _user = MutableStateFlow(
        prefs.get("session_user")?.let { runCatching { json.decodeFromString(User.serializer(), it) }.getOrNull() },
    )
    val isLoggedIn: Boolean get() = _token.value != null
    val user: StateFlow<User?> = _user

    // --- bot login flow ---
    sealed interface LoginState {
        data object Idle : LoginState
        data object Starting : LoginState
        data class Waiting(val deepLink: String, val expiresAtMs: Long) : LoginState
        data class Failed(val message: String) : LoginState
    }

    private val _login = MutableStateFlow<LoginState>(LoginState.Idle)
    val login: StateFlow<LoginState> = _login
    private var loginJob: Job? = null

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
    private fun saveSession(token: String, user: User?) {
        _token.value = token
        _user.value = user
        prefs.set("session_token", token)
        prefs.set("session_user", user?.let { json.encodeToString(User.serializer(), it) })
    }

    // --- library ---
    private val _remote = MutableStateFlow<List<AudioFile>>(emptyList())
    val remote: StateFlow<List<AudioFile>> = _remote
    val remoteLoading = MutableStateFlow(false)
    val remoteError = MutableStateFlow<String?>(null)

    // --- local ---
    private val _local = MutableStateFlow<List<Track>>(emptyList())
    val local: StateFlow<List<Track>> = _local
    val localScanning = MutableStateFlow(false)
    val localError = MutableStateFlow<String?>(null)
    val downloaded: StateFlow<Map<Long, DownloadedAudio>> = services.downloads.downloadedMap

    val downloads: StateFlow<Map<Long, DownloadProgress>> = services.downloads.progress
    /** Last download failure per file id. */
    val downloadErrors = MutableStateFlow<Map<Long, String>>(emptyMap())
    val usedBytes = MutableStateFlow(0L)
    /**
     * The Eagerly start with an initial value means storage has a usable budget before usedBytes
     * is first measured.
     */
    val storage: StateFlow<StorageInfo> = combine(usedBytes, services.storageBudget) { used, budget ->
        StorageInfo(used = used, budget = budget)
    }.stateIn(scope, SharingStarted.Eagerly, StorageInfo(0, services.storageBudget.free()))

    // --- download queue ---
    val queued: StateFlow<List<Long>> = services.downloads.queuedIds
    private val _wifiOnly = MutableStateFlow(prefs.get("wifi_only_downloads") == "1")
    val wifiOnly: StateFlow<Boolean> = _wifiOnly
    private val _waitingForWifi = MutableStateFlow(false)
    val waitingForWifi: StateFlow<Boolean> = _waitingForWifi

    /** Whether the platform can tell Wi-Fi from other networks (not on desktop). */
    val canTellNetwork: Boolean get() = services.kind != PlatformKind.Desktop

    fun setWifiOnly(on: Boolean) {
        _wifiOnly.value = on
        prefs.set("wifi_only_downloads", if (on) "1" else null)
        // Turning Wi-Fi-only off clears the waiting flag before pumpQueue, so the queue is not
        // shown as blocked.
        if (!on) _waitingForWifi.value = false
        pumpQueue()
    }

    // --- playback ---
    private val _tracks = MutableStateFlow<List<Track>>(emptyList())
    val tracks: StateFlow<List<Track>> = _tracks

    val player: PlayerController = services.createPlayer(scope, Stream(api)) { usage.addDown(it) }

    /** Listening history. */
    val playHistory = PlayHistory(player, api, prefs, scope, ::isLoggedIn)

    /** Persists volume and mute; full volume and unmuted are stored as absent. */
    fun saveVolume() {
        val s = player.state.value
        // Any volume of 1.0 or above is stored as absent, so it reads back as full volume.
        prefs.set("volume", if (s.volume >= 1.0f) null else s.volume.toString())
        prefs.set("volume_muted", if (s.muted) "1" else null)
    }

    val queueOpen = MutableStateFlow(false)

    /** Reacts whenever the current track changes (compared by key). */
    private fun prefetchNext() {
        scope.launch {
            // distinctUntilChanged compares the current tracks by key, so other player state
            // updates (position, volume) do not re-run pumpQueue.
            player.state
                .map { it.current }
                .distinctUntilChanged { a, b -> a?.key == b?.key }
                .collect { pumpQueue() }
        }
    }

    /** Hands the stored push token to [PushEvents] and registers it while a session exists. */
    private fun syncPushToken() {
        prefs.get("push_token")?.let { PushEvents.onToken(it) }
        scope.launch {
            // This emits null while there is no token or the token is empty, and pairs the session
            // token with the push token otherwise. collectLatest abandons an in-flight
            // registration when either value changes.
            combine(_token, PushEvents.token) { t, v -> t?.takeIf { it.isNotEmpty() }?.let { it to v } }
                .collectLatest { pair ->
                    if (pair == null) return@collectLatest  // no session yet
                    val (_, token) = pair
                    // Registration failures are swallowed; a later change to either flow tries
                    // again.
                    if (token != null) runCatching { api.registerForPush(token) }
                }
        }
    }

    // --- derived ---
    val playlistsVersion = MutableStateFlow(0)
    /**
     * Bump playlistsVersion to force a refetch of the user's playlists.
     */
    private val userPlaylists: StateFlow<List<Playlist>> =
        playlistsVersion.mapLatest {
            // Any failure yields an empty list rather than an error. mapLatest drops a slow fetch
            // as soon as playlistsVersion is bumped again.
            runCatching { api.listUserPlaylists().getOrThrow().playlists }.getOrDefault(emptyList())
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Playlists for the Collections tab: a virtual Favorites entry (id = negative
     * user id) first, then the user's playlists.
     */
    val playlists: StateFlow<List<Playlist>> =
        combine(_user, userPlaylists) { u, userPls ->
            val fav = u?.id?.let { id ->
                Playlist(
                    id = -id,
                    name = "Favorites",
                    description = "Your favorite tracks",
                    coverPath = "__favorites__",
                )
            }
            // When there is no user, this is just the fetched list, with no Favorites entry.
            listOfNotNull(fav) + userPls
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    // --- user-playlist edit/create sheet ---
    /** Id of the playlist being edited; null when none. */
    val editing = MutableStateFlow<Long?>(null)

    /** Add-to-playlist / create / rename / delete dialog state. */
    val playlistSheet = MutableStateFlow(PlaylistSheet())

    companion object {
        /** User-facing message for an error; 14 = UNAVAILABLE, 16 = UNAUTHENTICATED. */
        fun friendly(e: Throwable): String = when {
            // 14 is UNAVAILABLE and 16 is UNAUTHENTICATED. Any other gRPC code shows the server's
            // message.
            e is GrpcException && e.code == 14 -> "Can't reach the server. Check your connection."
            e is GrpcException && e.code == 16 -> "Your session expired. Please sign in again."
            e is GrpcException -> e.message ?: "Server error"
            else -> e.message ?: e.toString()
        }
    }
}
