/*
 * Declares the org.mpris.MediaPlayer2 D-Bus interface, whose Raise and Quit MprisBridge exports.
 */
package com.caldato.ir.player

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

@DBusInterfaceName("org.mpris.MediaPlayer2")
interface MprisRoot : DBusInterface {
    fun Raise()
    fun Quit()
}
