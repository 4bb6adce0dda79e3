/*
 * Checks that DesktopPrefs moves a long value out of the Java Preferences node into a file under
 * the data directory, moves it back when it becomes short, and removes it on null.
 */
package com.caldato.ir.data

import java.io.File
import java.util.prefs.Preferences
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import org.junit.Test

class DesktopPrefsTest {
    @Test
    fun `a long value spills to a file and moves back when short`() {
        val prefs = DesktopPrefs()
        val node = Preferences.userRoot().node("ir/caldato/app")
        val spill = File(desktopDataDir, "prefs/tB_long")
        val long = "x".repeat(8_192)
        prefs.set("tB_long", long)
        assertEquals(long, prefs.get("tB_long"))
        // The 8,192-character value is not kept in the Preferences node; the spill file holds it.
        assertNull(node.get("tB_long", null))
        assertEquals(long, spill.readText())
        prefs.set("tB_long", "short")
        assertEquals("short", prefs.get("tB_long"))
        // Storing a short value again deletes the spill file.
        assertFalse(spill.exists())
        prefs.set("tB_long", null)
        assertNull(prefs.get("tB_long"))
    }
}
