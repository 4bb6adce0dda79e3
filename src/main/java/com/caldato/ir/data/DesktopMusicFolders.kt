/*
 * Keeps a saved, observable list of music folder paths and turns those folders into Track records
 * by walking them for audio files and reading each file's tags. The list is held in a
 * MutableStateFlow, seeded from JSON in Prefs. If nothing is stored or the JSON fails to decode,
 * it falls back to the home Music folder. add and remove both go through save, which updates the
 * flow and rewrites Prefs. scan reads the current roots on the IO dispatcher, and artwork reopens
 * a file later to decode its embedded cover.
 */
package com.caldato.ir.data

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Desktop list of the folders scanned for local music.
 *
 * Multiple folders are allowed; every audio file found under all of them is merged. Persisted in
 * [Prefs] and observable via [folders].
 *
 * Tags and cover art are read with jaudiotagger.
 */
class DesktopMusicFolders(private val prefs: Prefs) : LocalMusicSource {

    private val ser = ListSerializer(String.serializer())
    /**
     * Both the inner getOrNull fallback and the outer elvis lead to defaultFolders, while a stored
     * empty list stays empty.
     */
    private val _folders = MutableStateFlow(
        prefs.get(KEY)?.let { runCatching { Json.decodeFromString(ser, it) }.getOrNull() ?: defaultFolders() }
            ?: defaultFolders()
    )
    val folders: StateFlow<List<String>> = _folders

    init {
        tagLogger.level = Level.OFF
    }

    /** First-run default: the user's Music folder, if it exists. */
    private fun defaultFolders(): List<String> =
        listOf(File(System.getProperty("user.home"), "Music"))
            .filter { it.isDirectory }
            .map { it.absolutePath }

    /**
     * The flow is set before persisting, so observers already see the new list even if prefs.set
     * throws.
     */
    private fun save(list: List<String>) {
        _folders.value = list
        prefs.set(KEY, Json.encodeToString(ser, list))
    }

    fun add(path: String) {
        // Duplicates are checked by exact string, so the same folder spelled differently can still
        // be added twice.
        if (path !in _folders.value) save(_folders.value + path)
    }

    /**
     * List minus drops only the first equal entry; an absent path still rewrites Prefs with the
     * unchanged list.
     */
    fun remove(path: String) = save(_folders.value - path)

    override suspend fun scan(): List<Track> = withContext(Dispatchers.IO) {
        // Folders that no longer exist are skipped, and onFail ignores unreadable subfolders.
        // Overlapping roots such as a folder and its subfolder find the same file twice, which
        // distinctBy canonicalPath collapses.
        val roots = _folders.value.map(::File).filter { it.isDirectory }
        roots.flatMap { root ->
            root.walkTopDown()
                .onFail { _, _ -> }
                .filter { it.isFile && it.length() > 0 && it.extension.lowercase() in EXTENSIONS }
        }.distinctBy { it.canonicalPath }.map(::readTrack)
    }

    /**
     * If reading fails, the defaults stay: the file name becomes the title, the artist becomes
     * "Unknown Artist" and the duration stays 0.
     */
    private fun readTrack(f: File): Track {
        var title = ""
        var artist = ""
        var album = ""
        var durationMs = 0L
        var hasArt = false
        runCatching {
            val af = AudioFileIO.read(f)
            // trackLength is in seconds, so 245 becomes 245000 ms.
            durationMs = af.audioHeader.trackLength * 1000L
            af.tag?.let { tag ->
                title = tag.getFirst(FieldKey.TITLE) ?: ""
                artist = tag.getFirst(FieldKey.ARTIST) ?: ""
                album = tag.getFirst(FieldKey.ALBUM) ?: ""
                // Only the presence of art is recorded here; decoding waits for artwork.
                hasArt = tag.firstArtwork != null
            }
        }
        // addedAt is in epoch seconds, from the millisecond lastModified.
        return Track(
            key = "f:${f.absolutePath}",
            title = title.ifBlank { f.nameWithoutExtension },
            artist = artist.ifBlank { "Unknown Artist" },
            album = album,
            durationMs = durationMs,
            source = TrackSource.Local,
            localUri = f.absolutePath,
            fileSize = f.length(),
            hasArtwork = hasArt,
            addedAt = f.lastModified() / 1000,
            fileName = f.name,
        )
    }

    /**
     * Returns null when there is no localUri, the file or tag can't be read, there is no artwork,
     * or the image fails to decode.
     */
    override suspend fun artwork(track: Track): ImageBitmap? = withContext(Dispatchers.IO) {
        val file = track.localUri?.let(::File) ?: return@withContext null
        val data = runCatching { AudioFileIO.read(file).tag?.firstArtwork?.binaryData }.getOrNull()
        data?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() }
    }

    private companion object {
        /**
         * Prefs key holding the JSON array of folder paths.
         */
        const val KEY = "music_folders"
        val EXTENSIONS =
            setOf("mp3", "m4a", "aac", "flac", "ogg", "opus", "wav", "wma", "alac", "aiff")
        // Silence the tagger logger so read() doesn't spam the console during a scan.
        val tagLogger: Logger = Logger.getLogger("org.jaudiotagger").apply {
            level = Level.OFF
        }
    }
}
