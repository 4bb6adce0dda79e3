package com.caldato.ir.data

import java.io.File
import java.util.prefs.Preferences

/**
 * Desktop [Prefs] backed by java.util.prefs. Values of 8192 chars or more don't fit a
 * preference entry, so they spill to a file in the prefs dir instead.
 */
internal class DesktopPrefs : Prefs {
    private val node = Preferences.userRoot().node("ir/caldato/app")
    private val dir = File(desktopDataDir, "prefs").apply { mkdirs() }

    /**
     * The preference entry wins over the spill file; set keeps only one of them, so they never
     * disagree.
     */
    override fun get(key: String): String? =
        node.get(key, null) ?: File(dir, key).takeIf { it.exists() }?.readText()

    override fun set(key: String, value: String?) {
        // Both stores are cleared first, so a value moving across the 8192 boundary leaves no
        // stale copy behind.
        node.remove(key)
        File(dir, key).delete()
        if (value == null) return
        if (value.length < 8_192) node.put(key, value) else File(dir, key).writeText(value)
        // A failed flush is ignored, so the value may not survive a restart.
        runCatching { node.flush() }
    }
}
