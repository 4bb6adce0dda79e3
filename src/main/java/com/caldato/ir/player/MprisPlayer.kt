package com.caldato.ir.player

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal

/**
 * The MPRIS transport interface; positions and offsets are in microseconds.
 */
@DBusInterfaceName("org.mpris.MediaPlayer2.Player")
interface MprisPlayer : DBusInterface {
    /**
     * Member names match the D-Bus method names, so they keep their capitals.
     */
    fun Next()
    fun Previous()
    fun Pause()
    fun PlayPause()
    fun Stop()
    fun Play()
    /**
     * Relative move from the current position in microseconds; a negative offset seeks back.
     */
    fun Seek(offset: Long)
    /**
     * Absolute position in microseconds within the track named by [trackId].
     */
    fun SetPosition(trackId: DBusPath, position: Long)
    fun OpenUri(uri: String)

    /** Sent after a reposition, with the new position in microseconds. */
    class Seeked(path: String, val position: Long) : DBusSignal(path, position)
}
