/*
 * Exposes the player on the Linux session bus as the MPRIS root and Player interfaces, and turns
 * desktop control calls into plain string commands. The caller pushes NowPlaying snapshots through
 * update, which stores the latest one and signals only the properties that changed. GetAll, Seek
 * and SetPosition read that same snapshot. Control methods called by DBus-Java's dispatcher append
 * to a concurrent queue, which the player drains with takeCommand. Instances come only from
 * startOrNull, which returns null off Linux or when the bus can't be reached.
 */
package com.caldato.ir.player

import java.util.concurrent.ConcurrentLinkedQueue

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.Variant

/**
 * Desktop (Linux) MPRIS bridge: exposes the player as `org.mpris.MediaPlayer2.Player`
 * on the session bus so desktop media widgets show AND control
 * playback (play/pause/stop/next/previous). No-op on other OSes.
 *
 * Built on DBus-Java.
 */
class MprisBridge private constructor(private val conn: DBusConnection) :
    MprisRoot, MprisPlayer, Properties {

    /**
     * The MPRIS handlers fill this queue and takeCommand drains it, which is why it is a
     * concurrent queue. Commands keep their arrival order, and repeated calls are queued as
     * separate entries.
     */
    private val commands = ConcurrentLinkedQueue<String>()
    /**
     * Volatile so that handlers reading it in GetAll, Seek and SetPosition see the snapshot last
     * written by update.
     */
    @Volatile private var info: NowPlaying = NowPlaying(false)

    /** Fixed export path. */
    override fun getObjectPath(): String = PATH

    // --- commands ---------------------------------------------------------------

    /** Next queued transport command from the desktop ("play","pause",…,"seek:<ms>"), or null. */
    fun takeCommand(): String? = commands.poll()

    // --- state / signals --------------------------------------------------------

    fun update(next: NowPlaying) {
        // The old snapshot is read before it is replaced so each property can be diffed. For
        // example, going from paused to playing on the same track emits only PlaybackStatus.
        val prev = info
        info = next
        val changed = mutableMapOf<String, Variant<*>>()
        if (status(prev) != status(next)) changed["PlaybackStatus"] = Variant(status(next))
        // A change to any displayed track field, or a track appearing or disappearing, resends the
        // whole Metadata map, because MPRIS treats Metadata as one value.
        if (prev.trackId != next.trackId || prev.title != next.title || prev.artist != next.artist
            || prev.album != next.album || prev.durationMs != next.durationMs
            || prev.hasTrack != next.hasTrack
        ) changed["Metadata"] = metadata(next)
        if (prev.canNext != next.canNext) changed["CanGoNext"] = Variant(next.canNext)
        if (prev.canPrevious != next.canPrevious) changed["CanGoPrevious"] = Variant(next.canPrevious)
        // These three capabilities depend on hasTrack alone, as in GetAll, so they are signalled
        // only when hasTrack flips.
        if (prev.hasTrack != next.hasTrack) {
            changed["CanPlay"] = Variant(next.hasTrack)
            changed["CanPause"] = Variant(next.hasTrack)
            changed["CanSeek"] = Variant(next.hasTrack)
        }
        // Nothing is sent when no property differs, so repeated identical updates stay silent on
        // the bus.
        if (changed.isNotEmpty()) {
            send { Properties.PropertiesChanged(PATH, PLAYER, changed, emptyList()) }
        }
    }

    /** Fire the emitted MPRIS Seeked signal (position in microseconds) after a reposition. */
    fun seeked(ms: Long) {
        // Callers pass milliseconds but MPRIS positions are microseconds, so 1500 ms is sent as
        // 1500000.
        send { MprisPlayer.Seeked(PATH, ms * 1000) }
    }

    /**
     * The signal is built inside the guarded block, so errors while building or sending it are
     * swallowed and never reach callers of update or seeked.
     */
    private fun send(signal: () -> DBusSignal) {
        runCatching { conn.sendMessage(signal()) }
    }

    // --- MPRIS methods (invoked by DBus-Java's dispatcher) ----------------------

    override fun Raise() {}
    /**
     * Both do nothing, and GetAll reports CanRaise and CanQuit as false.
     */
    override fun Quit() {}

    /**
     * Each transport call only enqueues a command string, which the player applies when it polls
     * takeCommand. PlayPause is queued as "toggle".
     */
    override fun Next() { commands.add("next") }
    override fun Previous() { commands.add("previous") }
    override fun Pause() { commands.add("pause") }
    override fun PlayPause() { commands.add("toggle") }
    override fun Stop() { commands.add("stop") }
    override fun Play() { commands.add("play") }
    override fun Seek(offset: Long) {
        // Relative jump in microseconds (per spec).
        val target = (info.positionMs + offset / 1000L).coerceAtLeast(0L)
        // The offset is truncated to whole milliseconds, added to the current position and clamped
        // at zero. At 5000 ms, an offset of -10000000 gives -5000, which is queued as "seek:0".
        commands.add("seek:$target")
    }
    override fun SetPosition(trackId: DBusPath, position: Long) {
        // Requests naming any path other than the current track's are ignored. A matching position
        // of 2500000 microseconds becomes "seek:2500".
        if (trackId.path == trackPath(info)) commands.add("seek:${position / 1000L}")
    }
    override fun OpenUri(uri: String) {}

    /**
     * Looks the property up in the full GetAll map for that interface and casts the value
     * unchecked to the caller's type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <A : Any?> Get(iface: String, property: String): A = GetAll(iface)[property] as A
    /**
     * Writes are ignored, so properties stay as GetAll reports them.
     */
    override fun <A : Any?> Set(iface: String, property: String, value: A) {}
    override fun GetAll(iface: String): Map<String, Variant<*>> {
        // The snapshot is read once, so every value in one reply comes from the same state.
        // Interface names other than the two MPRIS ones get an empty map.
        val i = info
        return when (iface) {
            ROOT -> mapOf(
                "CanQuit" to Variant(false), "CanRaise" to Variant(false),
                "HasTrackList" to Variant(false),
                "Identity" to Variant("Caldato"), "DesktopEntry" to Variant("caldato"),
                "SupportedUriSchemes" to Variant(emptyArray<String>()),
                "SupportedMimeTypes" to Variant(emptyArray<String>()),
            )
            // Loop, shuffle, rate and volume are fixed values. Status, metadata, position and
            // capabilities follow the snapshot, with Position converted from milliseconds to
            // microseconds.
            PLAYER -> mapOf(
                "PlaybackStatus" to Variant(status(i)),
                "LoopStatus" to Variant("None"), "Rate" to Variant(1.0),
                "Shuffle" to Variant(false), "Metadata" to metadata(i),
                "Volume" to Variant(1.0), "Position" to Variant(i.positionMs * 1000),
                "MinimumRate" to Variant(1.0), "MaximumRate" to Variant(1.0),
                "CanGoNext" to Variant(i.canNext), "CanGoPrevious" to Variant(i.canPrevious),
                "CanPlay" to Variant(i.hasTrack), "CanPause" to Variant(i.hasTrack),
                "CanSeek" to Variant(i.hasTrack), "CanControl" to Variant(true),
            )
            else -> mapOf()
        }
    }

    // --- helpers ---------------------------------------------------------------

    private fun status(i: NowPlaying) =
        if (!i.hasTrack) "Stopped" else if (i.playing) "Playing" else "Paused"

    /**
     * The hash is masked to its unsigned 32-bit value so the path never contains a minus sign,
     * which D-Bus object paths disallow; a hashCode of -1 becomes t4294967295. SetPosition
     * compares against this path.
     */
    private fun trackPath(i: NowPlaying) =
        if (!i.hasTrack) "/org/mpris/MediaPlayer2/TrackList/NoTrack"
        else "/org/caldato/track/t${i.trackId.hashCode().toLong() and 0xffffffffL}"

    /**
     * The map of variants is wrapped with the explicit signature "a{sv}", since its element types
     * can't be inferred from the map at runtime.
     */
    private fun metadata(i: NowPlaying): Variant<*> {
        val m = mutableMapOf<String, Variant<*>>()
        m["mpris:trackid"] = Variant(DBusPath(trackPath(i)))
        if (i.hasTrack) {
            m["xesam:title"] = Variant(i.title)
            // MPRIS defines xesam:artist as a list of strings, so the single artist is wrapped in
            // a one-element array.
            m["xesam:artist"] = Variant(arrayOf(i.artist))
            // A blank album or a non-positive duration leaves its key out of the map entirely.
            if (i.album.isNotBlank()) m["xesam:album"] = Variant(i.album)
            if (i.durationMs > 0) m["mpris:length"] = Variant(i.durationMs * 1000)
        }
        return Variant(m, "a{sv}")
    }

    companion object {
        private const val PATH = "/org/mpris/MediaPlayer2"
        private const val ROOT = "org.mpris.MediaPlayer2"
        private const val PLAYER = "org.mpris.MediaPlayer2.Player"

        /** Connect to the session bus and export, or null if not Linux / no bus. */
        fun startOrNull(): MprisBridge? {
            // Returns null before touching D-Bus unless os.name contains "linux", ignoring case. A
            // missing property counts as non-Linux.
            if (!(System.getProperty("os.name") ?: "").lowercase().contains("linux")) return null
            // Declared outside the guarded block so the failure handler can close a connection
            // that was already built.
            var opened: DBusConnection? = null
            return runCatching {
                // shared=false: a fresh, unshared connection.
                val conn = DBusConnectionBuilder.forSessionBus().withShared(false).build().also { opened = it }
                val bridge = MprisBridge(conn)
                // The object is exported before the bus name is requested, so it is already served
                // when clients see the name appear.
                conn.exportObject(PATH, bridge)
                // Per-process well-known name (MPRIS convention) so two instances can run side by side.
                val name = "org.mpris.MediaPlayer2.caldato.instance${ProcessHandle.current().pid()}"
                conn.requestBusName(name)
                bridge
            }.onFailure {
                // A connection built before the failure is closed, with its threads.
                runCatching { opened?.close() }
                // The failure is printed to stderr and the caller gets null, leaving playback
                // without desktop controls.
                System.err.println("MPRIS media controls unavailable: ${it.message}")
            }.getOrNull()
        }
    }
}
