/*
 * Drives a real PlayerController through its MPRIS interface on the D-Bus session bus, as a
 * separate client would. It waits for the per-process bus name and plays two sample files. It then
 * checks PlaybackStatus and Metadata, plus the PlayPause, SetPosition and Next commands, against
 * the controller's state flow. Bus properties update asynchronously, so bus-side checks poll with
 * until while controller-side checks wait with await.
 */
package com.caldato.ir.player

import com.caldato.ir.await
import com.caldato.ir.data.Track
import com.caldato.ir.data.TrackSource
import java.io.File
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.Properties
import org.junit.Test

/**
 * The media controls on the session bus (the test JVM runs under dbus-run-session). The
 * bus name is per process, so this needs a JVM where no other engine has started.
 */
class MprisBridgeTest {
    /**
     * The process id in the name is why a second engine in the same JVM would collide with this
     * one.
     */
    private val name = "org.mpris.MediaPlayer2.caldato.instance${ProcessHandle.current().pid()}"
    private val path = "/org/mpris/MediaPlayer2"
    private val iface = "org.mpris.MediaPlayer2.Player"

    /**
     * Polls cond every 50 ms and fails with the given description after 15 seconds.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @Test fun publishesAndTakesCommandsFromTheBus() {
        val tracks = listOf("01 Morning Light.mp3", "03 Evening Glow.flac").map {
            val f = File("stubs/music", it)
            Track("f:${f.path}", it.substringBeforeLast('.'), "Stub Band", "First Light", source = TrackSource.Local, localUri = f.path)
        }
        // A private, unshared connection, so closing it in finally does not affect other users of
        // the bus.
        val bus = DBusConnectionBuilder.forSessionBus().withShared(false).build()
        val dbus = bus.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
        check(!dbus.NameHasOwner(name)) { "an earlier engine in this JVM holds $name: run each test class in its own JVM" }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The lambda maps each track to its playable location; every track here is local, so
        // localUri is never null.
        val player = PlayerController(scope, createAudioEngine()) { it.localUri!! }
        val s = player.state
        try {
            until("the bus name") { dbus.NameHasOwner(name) }
            val props = bus.getRemoteObject(name, path, Properties::class.java)
            val remote = bus.getRemoteObject(name, path, MprisPlayer::class.java)
            fun meta() = props.Get<Map<String, Any>>(iface, "Metadata")
            player.playQueue(tracks, 0)
            until("Playing") { props.Get<String>(iface, "PlaybackStatus") == "Playing" }
            s.await { it.isPlaying && it.positionMs > 0 }
            remote.PlayPause()
            s.await { !it.isPlaying }
            until("Paused") { props.Get<String>(iface, "PlaybackStatus") == "Paused" }
            assertEquals("01 Morning Light", meta()["xesam:title"])
            assertEquals(listOf("Stub Band"), meta()["xesam:artist"])
            // MPRIS lengths are in microseconds, so a 1,500 ms song must report 1,500,000; this
            // polls until the duration is known on both sides.
            until("the length in microseconds") { s.value.durationMs > 0 && meta()["mpris:length"] == s.value.durationMs * 1000 }
            // Set position in microseconds, for the current track only.
            remote.SetPosition(meta()["mpris:trackid"] as DBusPath, 500_000)
            // This trackid is not the current one, so the request must be ignored.
            remote.SetPosition(DBusPath("/org/caldato/track/t0"), 900_000)
            s.await { it.positionMs == 500L }
            // Playback is paused, so after the wait the position must still be 500 ms; any change
            // would mean the mismatched SetPosition took effect.
            Thread.sleep(600)
            assertEquals(500L, s.value.positionMs)

            remote.Next()
            s.await { it.index == 1 && it.isPlaying }
            until("the next title") { meta()["xesam:title"] == "03 Evening Glow" }
        } finally {
            // The bus connection closes first, then playback is paused and the scope's coroutines
            // cancelled.
            bus.close()
            player.pause()
            scope.cancel()
        }
    }
}
