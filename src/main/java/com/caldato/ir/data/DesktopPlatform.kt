package com.caldato.ir.data

import java.io.File
import java.util.Locale

/** Desktop per-user, OS-native data dir (created on first use). */
val desktopDataDir: File by lazy {
    val home = System.getProperty("user.home")
    val os = System.getProperty("os.name").lowercase(Locale.ROOT)
    // Linux and other systems use XDG_DATA_HOME, falling back to ~/.local/share when it is unset.
    val dir = when {
        "win" in os -> File(System.getenv("APPDATA") ?: "$home/AppData/Roaming", "Caldato")
        "mac" in os -> File(home, "Library/Application Support/Caldato")
        else -> File(System.getenv("XDG_DATA_HOME") ?: "$home/.local/share", "caldato")
    }
    dir.apply { mkdirs() }
}

/**
 * User-visible folder where downloads land. App data stays in the OS-native [desktopDataDir].
 */
val desktopDownloadDir: File by lazy {
    val dir = File(System.getProperty("user.home"), "Musics/Caldato").apply { mkdirs() }
    // Move any leftovers from the old downloads/audio folder under the data dir into the
    // user-visible folder (best-effort; files that fail stay where they are).
    val oldAudio = File(desktopDataDir, "downloads/audio")
    // When the old folder is absent, listFiles returns null and nothing moves.
    oldAudio.listFiles()?.forEach { f ->
        val dest = File(dir, f.name)
        // renameTo can fail across filesystems, so copy and delete is tried instead. An existing
        // destination is never overwritten.
        if (!dest.exists() && !f.renameTo(dest)) runCatching { f.copyTo(dest); f.delete() }
    }
    dir
}

/** Process-wide desktop services (playback + local files). */
private val services: DesktopServices by lazy { DesktopServices() }
fun platformServices(): PlatformServices = services
