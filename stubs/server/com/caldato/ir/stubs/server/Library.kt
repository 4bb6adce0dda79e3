// Stub: replaces the caldato.v1 music server's library, account and playlist state (the real
// server can't be had). Everything is computed from the music folder it is given and from the
// calls made during the run; nothing is kept on disk.
package com.caldato.ir.stubs.server

import com.caldato.ir.proto.Album
import com.caldato.ir.proto.AlbumProfile
import com.caldato.ir.proto.Artist
import com.caldato.ir.proto.ArtistProfile
import com.caldato.ir.proto.AudioFile
import com.caldato.ir.proto.DuplicateGroup
import com.caldato.ir.proto.GenreCount
import com.caldato.ir.proto.GetMyPlayStatsResponse
import com.caldato.ir.proto.LibraryOverview
import com.caldato.ir.proto.ListMyAlbumsRequest
import com.caldato.ir.proto.ListMyAlbumsResponse
import com.caldato.ir.proto.ListMyArtistsRequest
import com.caldato.ir.proto.ListMyArtistsResponse
import com.caldato.ir.proto.ListMyAudioFilesResponse
import com.caldato.ir.proto.Play
import com.caldato.ir.proto.Playlist
import com.caldato.ir.proto.PlaylistDetail
import com.caldato.ir.proto.SmartPlaylist
import com.caldato.ir.proto.Thumbnail
import com.caldato.ir.proto.TrackPlayStats
import com.caldato.ir.proto.UpdateTrackMetadataRequest
import com.caldato.ir.proto.YearCount
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import java.io.File
import java.security.MessageDigest
import java.util.logging.Level
import java.util.logging.Logger

/** A gRPC failure: [code] is sent as grpc-status. */
class Status(val code: Int, message: String) : Exception(message)

internal fun nowSeconds() = System.currentTimeMillis() / 1000

/** A positive id below 2^48 that stays the same for the same text across runs. */
internal fun stableId(text: String): Long {
    val h = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
    var v = 0L
    for (i in 0 until 6) v = (v shl 8) or (h[i].toLong() and 0xff)
    return if (v == 0L) 1 else v
}

private val MIME = mapOf(
    "mp3" to "audio/mpeg", "flac" to "audio/flac", "ogg" to "audio/ogg", "oga" to "audio/ogg",
    "opus" to "audio/opus", "m4a" to "audio/mp4", "mp4" to "audio/mp4", "aac" to "audio/aac",
    "wav" to "audio/wav",
)

/** The editable tags of one file. */
internal data class Meta(
    val title: String, val primary: List<String>, val featured: List<String>, val album: String,
    val albumArtist: String, val year: Int, val track: Int, val genre: String,
) {
    val artistLine get() = primary.joinToString(", ") + if (featured.isEmpty()) "" else " feat. " + featured.joinToString(", ")
    val albumArtistName get() = albumArtist.ifBlank { primary.firstOrNull() ?: "Unknown Artist" }
}

internal class Entry(
    val id: Long, val file: File, val mime: String, val duration: Long, val createdAt: Long,
    val orig: Meta, val cover: ByteArray?, val coverMime: String,
) {
    var meta = orig
    var updatedAt = createdAt
    val title get() = meta.title.ifBlank { file.nameWithoutExtension }
    val albumId get() = if (meta.album.isBlank()) 0L else albumIdOf(meta.album, meta.albumArtistName)
    val artists get() = meta.primary + meta.featured

    fun edited(): List<String> = buildList {
        val o = orig; val m = meta
        if (m.title != o.title) add("title")
        if (m.primary != o.primary || m.featured != o.featured) add("artists")
        if (m.album != o.album) add("album")
        if (m.albumArtist != o.albumArtist) add("albumArtist")
        if (m.year != o.year) add("releaseYear")
        if (m.track != o.track) add("trackNumber")
        if (m.genre != o.genre) add("genre")
    }

    fun proto() = AudioFile(
        id = id, title = title, performer = meta.artistLine, fileName = file.name, mimeType = mime,
        duration = duration, fileSize = file.length(), thumbnailFileId = if (cover != null) "cover-$id" else "",
        createdAt = createdAt, updatedAt = updatedAt, displayTitle = title, primaryArtists = meta.primary,
        featuredArtists = meta.featured, albumTitle = meta.album, albumArtist = meta.albumArtist,
        releaseYear = meta.year, trackNumber = meta.track, genre = meta.genre, editedFields = edited(),
        albumId = albumId,
    )
}

internal fun artistIdOf(name: String) = stableId("artist:" + name.trim().lowercase())
internal fun albumIdOf(title: String, artist: String) =
    stableId("album:" + title.trim().lowercase() + "\u0000" + artist.trim().lowercase())

private class PlaylistState(val id: Long, var name: String, var description: String, val ids: MutableList<Long>, val createdAt: Long) {
    var updatedAt = createdAt
}

private class SmartDef(val id: String, val title: String, val description: String, val tracks: () -> List<Entry>)

/** The library read from [dir], plus the state the calls build up. All members are thread-safe. */
class Library(private val dir: File) {
    private val entries = LinkedHashMap<Long, Entry>()
    private val plays = LinkedHashMap<String, Play>()
    private val playlists = LinkedHashMap<Long, PlaylistState>()
    private val pushTokens = LinkedHashMap<String, String>()
    private var nextPlaylistId = 1L
    private var lastStamp = 0L

    init {
        quietLogger.level = Level.WARNING
        dir.walkTopDown().filter { it.isFile && it.extension.lowercase() in MIME }.sortedBy { it.path }
            .forEach { f -> read(f)?.let { entries[it.id] = it } }
    }

    val size get() = synchronized(this) { entries.size }

    /** A time that is later than any handed out before, so each change bumps updatedAt. */
    private fun stamp(): Long = maxOf(nowSeconds(), lastStamp + 1).also { lastStamp = it }

    private fun read(f: File): Entry? {
        val audio = try { AudioFileIO.read(f) } catch (e: Exception) {
            System.err.println("stub server: skipping ${f.name}: ${e.message}"); return null
        }
        val tag: Tag? = audio.tag
        fun field(k: FieldKey) = runCatching { tag?.getFirst(k) }.getOrNull().orEmpty().trim { it <= ' ' }
        val (primary, featured) = splitArtists(field(FieldKey.ARTIST))
        val meta = Meta(
            title = field(FieldKey.TITLE), primary = primary, featured = featured, album = field(FieldKey.ALBUM),
            albumArtist = field(FieldKey.ALBUM_ARTIST),
            year = Regex("\\d{4}").find(field(FieldKey.YEAR))?.value?.toInt() ?: 0,
            track = field(FieldKey.TRACK).substringBefore('/').trim().toIntOrNull() ?: 0,
            genre = field(FieldKey.GENRE),
        )
        val art = runCatching { tag?.firstArtwork }.getOrNull()
        val seconds = audio.audioHeader.preciseTrackLength
        return Entry(
            id = stableId(f.relativeTo(dir).invariantSeparatorsPath), file = f, mime = MIME.getValue(f.extension.lowercase()),
            duration = if (seconds > 0) maxOf(1L, Math.round(seconds)) else 0L, createdAt = f.lastModified() / 1000,
            orig = meta, cover = art?.binaryData?.takeIf { it.isNotEmpty() }, coverMime = art?.mimeType.orEmpty().ifBlank { "image/jpeg" },
        )
    }

    private fun splitArtists(raw: String): Pair<List<String>, List<String>> {
        val parts = raw.split(Regex("\\s+(?:feat\\.?|ft\\.|featuring)\\s+", RegexOption.IGNORE_CASE), limit = 2)
        fun names(s: String?) = s.orEmpty().split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }
        return names(parts[0]) to names(parts.getOrNull(1))
    }

    private fun entry(id: Long) = entries[id] ?: throw Status(5, "no audio file $id")

    /** Newest first, as the client lists them. */
    private fun all() = entries.values.sortedWith(compareByDescending<Entry> { it.createdAt }.thenBy { it.title.lowercase() })

    private fun page(list: List<Entry>, limit: Long, offset: Long, pageToken: String): ListMyAudioFilesResponse {
        val start = if (pageToken.isEmpty()) offset.toInt() else pageToken.toIntOrNull() ?: throw Status(3, "bad page token")
        if (start < 0) throw Status(3, "bad offset")
        val n = if (limit > 0) limit.toInt() else 100
        val end = minOf(list.size, start + n)
        val items = if (start < end) list.subList(start, end) else emptyList()
        return ListMyAudioFilesResponse(items.map { it.proto() }, list.size.toLong(), if (end < list.size) "$end" else "")
    }

    // ---- Files ----

    @Synchronized
    fun listFiles(query: String, limit: Long, offset: Long, pageToken: String, artistId: Long, albumId: Long, decade: Int): ListMyAudioFilesResponse {
        val q = query.trim().lowercase()
        val list = all().filter { e ->
            (artistId == 0L || e.artists.any { artistIdOf(it) == artistId }) &&
                (albumId == 0L || e.albumId == albumId) &&
                (decade == 0 || e.meta.year / 10 * 10 == decade) &&
                (q.isEmpty() || listOf(e.title, e.meta.artistLine, e.meta.album, e.file.name).any { q in it.lowercase() })
        }
        return page(list, limit, offset, pageToken)
    }

    /** The file behind [id], with its mime type, for downloads. */
    @Synchronized
    fun fileOf(id: Long): Pair<File, String> = entry(id).let { it.file to it.mime }

    @Synchronized
    fun thumbnail(id: Long): Thumbnail = entry(id).let { e ->
        if (e.cover == null) Thumbnail() else Thumbnail(e.cover, e.coverMime)
    }

    @Synchronized
    fun update(r: UpdateTrackMetadataRequest): AudioFile {
        val e = entry(r.audioId)
        if (r.title != null && r.title.isBlank()) throw Status(3, "title must not be empty")
        if (r.releaseYear != null && r.releaseYear !in 0..9999) throw Status(3, "invalid year")
        if (r.trackNumber != null && r.trackNumber !in 0..999) throw Status(3, "invalid track number")
        var m = if (r.reset) e.orig else e.meta
        r.title?.let { m = m.copy(title = it.trim()) }
        r.artists?.let { a -> m = m.copy(primary = a.primary.map { it.trim() }.filter { it.isNotEmpty() }, featured = a.featured.map { it.trim() }.filter { it.isNotEmpty() }) }
        r.album?.let { m = m.copy(album = it.trim()) }
        r.albumArtist?.let { m = m.copy(albumArtist = it.trim()) }
        r.releaseYear?.let { m = m.copy(year = it) }
        r.trackNumber?.let { m = m.copy(track = it) }
        r.genre?.let { m = m.copy(genre = it.trim()) }
        e.meta = m
        e.updatedAt = stamp()
        return e.proto()
    }

    @Synchronized
    fun delete(ids: List<Long>): Long {
        val gone = ids.distinct().filter { entries.remove(it) != null }
        if (gone.isNotEmpty()) playlists.values.forEach { p -> if (p.ids.removeAll(gone)) p.updatedAt = stamp() }
        return gone.size.toLong()
    }

    // ---- Plays and push tokens ----

    @Synchronized
    fun recordPlays(batch: List<Play>): Long {
        if (batch.any { it.clientPlayId.isBlank() || it.audioId <= 0 || it.listenedMs < 0 }) throw Status(3, "invalid play")
        // A play recurs with a longer listenedMs as it goes on, so it replaces the earlier report.
        batch.forEach { plays[it.clientPlayId] = it }
        return batch.size.toLong()
    }

    private fun statsOf(id: Long): TrackPlayStats? {
        val ps = plays.values.filter { it.audioId == id }
        if (ps.isEmpty()) return null
        return TrackPlayStats(id, ps.size.toLong(), ps.sumOf { it.listenedMs }, ps.count { it.completed }.toLong(), ps.maxOf { it.startedAt })
    }

    @Synchronized
    fun playStats(ids: List<Long>): GetMyPlayStatsResponse {
        val stats = ids.ifEmpty { plays.values.map { it.audioId }.distinct() }.mapNotNull(::statsOf)
        return GetMyPlayStatsResponse(stats, stats.sumOf { it.listenedMs })
    }

    @Synchronized
    fun registerPushToken(token: String, platform: String) {
        if (token.isBlank()) throw Status(3, "empty push token")
        pushTokens[token] = platform
    }

    // ---- Discovery ----

    private fun artistsNow(): List<Artist> = entries.values.flatMap { e -> e.artists.map { it to e } }
        .groupBy { it.first.lowercase() }.values.map { pairs ->
            val tracks = pairs.map { it.second }.distinct()
            val name = pairs.first().first
            Artist(
                id = artistIdOf(name), name = name, trackCount = tracks.size.toLong(),
                albumCount = albumsNow().count { it.artistName.equals(name, ignoreCase = true) }.toLong(),
                firstAddedAt = tracks.minOf { it.createdAt }, lastAddedAt = tracks.maxOf { it.createdAt },
                coverAudioId = (tracks.firstOrNull { it.cover != null } ?: tracks.first()).id,
            )
        }

    private fun albumsNow(): List<Album> = entries.values.filter { it.albumId != 0L }.groupBy { it.albumId }.map { (id, tracks) ->
        val m = tracks.first().meta
        Album(
            id = id, title = m.album, artistId = artistIdOf(m.albumArtistName), artistName = m.albumArtistName,
            releaseYear = tracks.maxOf { it.meta.year }, genre = tracks.firstOrNull { it.meta.genre.isNotEmpty() }?.meta?.genre.orEmpty(),
            trackCount = tracks.size.toLong(), firstAddedAt = tracks.minOf { it.createdAt },
            lastAddedAt = tracks.maxOf { it.createdAt },
            coverAudioId = (tracks.firstOrNull { it.cover != null } ?: tracks.first()).id,
        )
    }

    private fun <T> List<T>.window(offset: Long, limit: Long) = drop(offset.toInt()).let { if (limit > 0) it.take(limit.toInt()) else it }

    @Synchronized
    fun overview(): LibraryOverview {
        val all = entries.values
        return LibraryOverview(
            trackCount = all.size.toLong(), artistCount = artistsNow().size.toLong(), albumCount = albumsNow().size.toLong(),
            totalDuration = all.sumOf { it.duration }, totalSize = all.sumOf { it.file.length() },
            genres = all.filter { it.meta.genre.isNotEmpty() }.groupingBy { it.meta.genre }.eachCount()
                .map { GenreCount(it.key, it.value.toLong()) }.sortedWith(compareByDescending<GenreCount> { it.count }.thenBy { it.genre }),
            years = all.filter { it.meta.year > 0 }.groupingBy { it.meta.year }.eachCount()
                .map { YearCount(it.key, it.value.toLong()) }.sortedBy { it.year },
        )
    }

    /** Sort 1 = name, 2 = most tracks, 3 = recently added; anything else = name. */
    @Synchronized
    fun artists(r: ListMyArtistsRequest): ListMyArtistsResponse {
        val q = r.query.trim().lowercase()
        val list = artistsNow().filter { q.isEmpty() || q in it.name.lowercase() }.sortedWith(
            when (r.sort) {
                2 -> compareByDescending<Artist> { it.trackCount }.thenBy { it.name.lowercase() }
                3 -> compareByDescending<Artist> { it.lastAddedAt }.thenBy { it.name.lowercase() }
                else -> compareBy { it.name.lowercase() }
            },
        )
        return ListMyArtistsResponse(list.window(r.offset, r.limit), list.size.toLong())
    }

    @Synchronized
    fun artist(id: Long): ArtistProfile {
        val artist = artistsNow().firstOrNull { it.id == id } ?: throw Status(5, "no artist $id")
        val singles = entries.values.count { e -> e.albumId == 0L && e.artists.any { artistIdOf(it) == id } }
        return ArtistProfile(artist, albumsNow().filter { it.artistId == id }.sortedByDescending { it.releaseYear }, singles.toLong())
    }

    /** Sort 1 = title, 2 = artist, 3 = newest year, 4 (and anything else) = recently added. */
    @Synchronized
    fun albums(r: ListMyAlbumsRequest): ListMyAlbumsResponse {
        val q = r.query.trim().lowercase()
        val list = albumsNow().filter {
            (q.isEmpty() || q in it.title.lowercase() || q in it.artistName.lowercase()) &&
                (r.artistId == 0L || it.artistId == r.artistId) && (r.releaseYear == 0 || it.releaseYear == r.releaseYear)
        }.sortedWith(
            when (r.sort) {
                1 -> compareBy { it.title.lowercase() }
                2 -> compareBy<Album> { it.artistName.lowercase() }.thenBy { it.title.lowercase() }
                3 -> compareByDescending<Album> { it.releaseYear }.thenBy { it.title.lowercase() }
                else -> compareByDescending<Album> { it.lastAddedAt }.thenBy { it.title.lowercase() }
            },
        )
        return ListMyAlbumsResponse(list.window(r.offset, r.limit), list.size.toLong())
    }

    @Synchronized
    fun album(id: Long): AlbumProfile {
        val album = albumsNow().firstOrNull { it.id == id } ?: throw Status(5, "no album $id")
        val tracks = entries.values.filter { it.albumId == id }.sortedWith(compareBy<Entry> { it.meta.track.takeIf { n -> n > 0 } ?: Int.MAX_VALUE }.thenBy { it.title.lowercase() })
        val numbers = tracks.map { it.meta.track }.filter { it > 0 }.toSet()
        val total = numbers.maxOrNull() ?: 0
        return AlbumProfile(album, tracks.map { it.proto() }, total, (1..total).filter { it !in numbers })
    }

    private fun smartDefs(): List<SmartDef> {
        val stats = entries.keys.associateWith(::statsOf)
        val played = entries.values.filter { stats[it.id] != null }
        return listOf(
            SmartDef("recently-added", "Recently Added", "The 50 songs added last") { all().take(50) },
            SmartDef("most-played", "Most Played", "The songs you play most") {
                played.sortedWith(compareByDescending<Entry> { stats[it.id]!!.playCount }.thenByDescending { stats[it.id]!!.listenedMs }).take(50)
            },
            SmartDef("recently-played", "Recently Played", "The songs you played last") {
                played.sortedByDescending { stats[it.id]!!.lastPlayedAt }.take(50)
            },
            SmartDef("never-played", "Never Played", "Songs you haven't played yet") { all().filter { stats[it.id] == null } },
        )
    }

    @Synchronized
    fun smartPlaylists(): List<SmartPlaylist> = smartDefs().mapNotNull { d ->
        val tracks = d.tracks()
        if (tracks.isEmpty()) null
        else SmartPlaylist(d.id, d.title, d.description, tracks.size.toLong(), (tracks.firstOrNull { it.cover != null } ?: tracks.first()).id)
    }

    @Synchronized
    fun smartPlaylist(id: String, limit: Long, pageToken: String): ListMyAudioFilesResponse {
        val def = smartDefs().firstOrNull { it.id == id } ?: throw Status(5, "no smart playlist $id")
        return page(def.tracks(), limit, 0, pageToken)
    }

    /** Files that share a title and an artist line, compared without case. */
    @Synchronized
    fun duplicates(): List<DuplicateGroup> = all().groupBy { it.title.trim().lowercase() + " — " + it.meta.artistLine.lowercase() }
        .filter { it.value.size > 1 }.map { (key, files) -> DuplicateGroup(key, files.map { it.proto() }) }

    // ---- Playlists ----

    private fun playlist(id: Long) = playlists[id] ?: throw Status(5, "no playlist $id")

    private fun PlaylistState.proto() = Playlist(
        id = id, name = name, description = description, trackCount = ids.size.toLong(),
        coverAudioId = (ids.firstOrNull { entries[it]?.cover != null } ?: ids.firstOrNull() ?: 0L),
        createdAt = createdAt, updatedAt = updatedAt, audioIds = ids.toList(),
    )

    private fun known(ids: List<Long>): List<Long> {
        ids.firstOrNull { it !in entries }?.let { throw Status(5, "no audio file $it") }
        return ids.distinct()
    }

    private fun name(n: String?) = n?.trim()?.takeIf { it.isNotEmpty() } ?: throw Status(3, "playlist name must not be empty")

    /** Newest change first; with [audioId] only the playlists that hold that song. */
    @Synchronized
    fun playlists(audioId: Long): List<Playlist> = playlists.values.filter { audioId == 0L || audioId in it.ids }
        .sortedByDescending { it.updatedAt }.map { it.proto() }

    @Synchronized
    fun playlistDetail(id: Long): PlaylistDetail = playlist(id).let { p -> PlaylistDetail(p.proto(), p.ids.mapNotNull { entries[it]?.proto() }) }

    @Synchronized
    fun createPlaylist(name: String, description: String, ids: List<Long>): Playlist {
        val p = PlaylistState(nextPlaylistId++, name(name), description.trim(), known(ids).toMutableList(), stamp())
        playlists[p.id] = p
        return p.proto()
    }

    @Synchronized
    fun updatePlaylist(id: Long, name: String?, description: String?): Playlist = playlist(id).let { p ->
        if (name != null) p.name = name(name)
        if (description != null) p.description = description.trim()
        p.updatedAt = stamp()
        p.proto()
    }

    @Synchronized
    fun deletePlaylist(id: Long) { playlists.remove(id) ?: throw Status(5, "no playlist $id") }

    @Synchronized
    fun addToPlaylist(id: Long, ids: List<Long>): Playlist = playlist(id).let { p ->
        p.ids += known(ids).filter { it !in p.ids }
        p.updatedAt = stamp()
        p.proto()
    }

    @Synchronized
    fun removeFromPlaylist(id: Long, ids: List<Long>): Playlist = playlist(id).let { p ->
        p.ids.removeAll(ids.toSet())
        p.updatedAt = stamp()
        p.proto()
    }

    /** [ids] is the full new order: the same songs as now, rearranged. */
    @Synchronized
    fun reorderPlaylist(id: Long, ids: List<Long>): Playlist = playlist(id).let { p ->
        if (ids.size != p.ids.size || ids.toSet() != p.ids.toSet()) throw Status(3, "reorder must list the playlist's songs")
        p.ids.clear(); p.ids += ids
        p.updatedAt = stamp()
        p.proto()
    }

    private companion object {
        // Held so the level set in init is not lost when the logger is collected.
        val quietLogger: Logger = Logger.getLogger("org.jaudiotagger")
    }
}
