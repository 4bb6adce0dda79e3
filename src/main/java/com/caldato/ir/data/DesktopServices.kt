/*
 * Builds the desktop platform services: one prefs instance feeds the music folders, and downloads
 * and pending plays are stored under the desktop data dir.
 */
package com.caldato.ir.data

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class DesktopServices : PlatformServices {
    override val kind = PlatformKind.Desktop
    /**
     * A JVM system property wins over the environment variable, and the default applies only when
     * both are missing.
     */
    override val apiBaseUrl =
        System.getProperty("caldato.api") ?: System.getenv("CALDATO_API") ?: "https://music.example"
    override val prefs: Prefs = DesktopPrefs()
    val folders = DesktopMusicFolders(prefs)
    override val local: LocalMusicSource = folders
    override val offline: OfflineStore = FileOfflineStore(
        root = File(desktopDataDir, "downloads"),
        audioDir = desktopDownloadDir,
    )
    override val plays: PlayQueueStore = FilePlayQueueStore(File(desktopDataDir, "pending_plays.json"))
    override val io: CoroutineDispatcher = Dispatchers.IO
    /**
     * Integer division drops the milliseconds, so 1999 ms gives 1.
     */
    override fun nowSeconds() = System.currentTimeMillis() / 1000
}
