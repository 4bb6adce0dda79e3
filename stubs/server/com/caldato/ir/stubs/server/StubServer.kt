// Stub: replaces the caldato.v1 gRPC-Web music server (AuthService and UserService), which can't
// be had. A plain HTTP server on the loopback address that speaks the framing the client's
// createTransport uses, plus the two plain links it hands out: the sign-in page and the file
// download. Messages are the project's own proto classes.
package com.caldato.ir.stubs.server

import com.caldato.ir.proto.AudioDownloadUrl
import com.caldato.ir.proto.CreatePlaylistRequest
import com.caldato.ir.proto.DeleteMyAudioFilesRequest
import com.caldato.ir.proto.DeleteMyAudioFilesResponse
import com.caldato.ir.proto.DeletePlaylistRequest
import com.caldato.ir.proto.DownloadAudioRequest
import com.caldato.ir.proto.Empty
import com.caldato.ir.proto.FileChunk
import com.caldato.ir.proto.GetAudioDownloadUrlRequest
import com.caldato.ir.proto.GetAudioThumbnailRequest
import com.caldato.ir.proto.GetMyAlbumRequest
import com.caldato.ir.proto.GetMyArtistRequest
import com.caldato.ir.proto.GetMyPlayStatsRequest
import com.caldato.ir.proto.GetMyPlaylistRequest
import com.caldato.ir.proto.GetMySmartPlaylistRequest
import com.caldato.ir.proto.ListMyAlbumsRequest
import com.caldato.ir.proto.ListMyArtistsRequest
import com.caldato.ir.proto.ListMyAudioFilesRequest
import com.caldato.ir.proto.ListMyDuplicatesResponse
import com.caldato.ir.proto.ListMyPlaylistsRequest
import com.caldato.ir.proto.ListMyPlaylistsResponse
import com.caldato.ir.proto.ListMySmartPlaylistsResponse
import com.caldato.ir.proto.PlaylistTracksRequest
import com.caldato.ir.proto.RecordPlaysRequest
import com.caldato.ir.proto.RecordPlaysResponse
import com.caldato.ir.proto.RegisterPushTokenRequest
import com.caldato.ir.proto.RegisterPushTokenResponse
import com.caldato.ir.proto.Session
import com.caldato.ir.proto.StartBotLoginResponse
import com.caldato.ir.proto.UpdatePlaylistRequest
import com.caldato.ir.proto.UpdateTrackMetadataRequest
import com.caldato.ir.proto.User
import com.caldato.ir.proto.WaitBotLoginRequest
import com.caldato.ir.proto.decode
import com.caldato.ir.proto.encode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.serializer
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

private const val GRPC_WEB = "application/grpc-web+proto"

/**
 * The replacement server. [start] binds 127.0.0.1:[port] (0 picks a free port) and returns the
 * port; [stop] ends it. [links] = false answers GetAudioDownloadUrl with no link, so the client
 * downloads through the DownloadAudio stream instead.
 */
class StubServer(
    private val port: Int,
    musicDir: File,
    private val links: Boolean = true,
    private val loginTtlSeconds: Long = 300,
    private val linkTtlSeconds: Long = 3600,
) {
    val library = Library(musicDir)

    private class Pending(val expiresAt: Long) {
        val opened = CountDownLatch(1)
    }

    private class Method(val auth: Boolean, val call: (ByteArray, (ByteArray) -> Unit) -> Unit)

    private val methods = HashMap<String, Method>()
    private val logins = ConcurrentHashMap<String, Pending>()
    private val sessions = ConcurrentHashMap<String, Long>()          // token → expiresAt
    private val fileLinks = ConcurrentHashMap<String, Pair<Long, Long>>() // link key → audio id, expiresAt
    private val callToken = ThreadLocal<String>()                       // the session of the call being served
    private val user = User(id = 1, username = System.getProperty("user.name").orEmpty(), firstName = "Caldato", lastName = "Stub")
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    private inline fun <reified Q, reified R> unary(name: String, auth: Boolean = true, crossinline f: (Q) -> R) {
        val qs = serializer<Q>(); val rs = serializer<R>()
        methods["caldato.v1.$name"] = Method(auth) { body, emit -> emit(rs.encode(f(qs.decode(body)))) }
    }

    private inline fun <reified Q, reified R> stream(name: String, auth: Boolean = true, crossinline f: (Q, (R) -> Unit) -> Unit) {
        val qs = serializer<Q>(); val rs = serializer<R>()
        methods["caldato.v1.$name"] = Method(auth) { body, emit -> f(qs.decode(body)) { emit(rs.encode(it)) } }
    }

    /** The scheme, host and port the client reached us by, for links it can open. */
    private var base = ""

    init {
        val lib = library
        // ---- AuthService ----
        unary<Empty, StartBotLoginResponse>("AuthService/StartBotLogin", auth = false) {
            val code = UUID.randomUUID().toString().replace("-", "").take(10)
            val expiresAt = nowSeconds() + loginTtlSeconds
            logins[code] = Pending(expiresAt)
            val link = "$base/login/$code"
            println("Sign in: open $link (valid for $loginTtlSeconds s)")
            StartBotLoginResponse(code, link, expiresAt)
        }
        stream<WaitBotLoginRequest, Session>("AuthService/WaitBotLogin", auth = false) { r, emit ->
            val p = logins[r.code] ?: throw Status(5, "unknown login code")
            val waitMs = p.expiresAt * 1000 - System.currentTimeMillis()
            // An expired code stays known, so its link still says it expired.
            if (!p.opened.await(maxOf(0, waitMs), TimeUnit.MILLISECONDS)) throw Status(4, "login link expired")
            logins.remove(r.code)
            val token = UUID.randomUUID().toString()
            val expiresAt = nowSeconds() + 30L * 24 * 3600
            sessions[token] = expiresAt
            emit(Session(token, expiresAt, user))
        }
        unary<Empty, Empty>("AuthService/Logout") { sessions.remove(callToken.get()); Empty() }
        // ---- UserService ----
        unary<Empty, User>("UserService/GetMe") { user }
        unary<ListMyAudioFilesRequest, _>("UserService/ListMyAudioFiles") {
            lib.listFiles(it.query, it.limit, it.offset, it.pageToken, it.artistId, it.albumId, it.decade)
        }
        stream<DownloadAudioRequest, FileChunk>("UserService/DownloadAudio") { r, emit ->
            val (file, mime) = lib.fileOf(r.audioId)
            val size = file.length()
            if (r.offset !in 0..size) throw Status(11, "offset ${r.offset} is past the end ($size)")
            emit(FileChunk(chunkIndex = 0, offset = r.offset, totalSize = size, mimeType = mime, fileName = file.name))
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(r.offset)
                var pos = r.offset
                var index = 1
                val buf = ByteArray(4096)
                while (true) {
                    val n = raf.read(buf)
                    if (n <= 0) break
                    emit(FileChunk(chunkIndex = index++, data = buf.copyOf(n), offset = pos, totalSize = size))
                    pos += n
                }
            }
        }
        unary<GetAudioDownloadUrlRequest, AudioDownloadUrl>("UserService/GetAudioDownloadUrl") { r ->
            val (file, mime) = lib.fileOf(r.audioId)
            if (!links) return@unary AudioDownloadUrl()
            val key = UUID.randomUUID().toString().replace("-", "")
            val expiresAt = nowSeconds() + linkTtlSeconds
            fileLinks[key] = r.audioId to expiresAt
            AudioDownloadUrl("$base/files/$key", expiresAt, file.length(), mime, file.name)
        }
        unary<GetAudioThumbnailRequest, _>("UserService/GetAudioThumbnail") { lib.thumbnail(it.audioId) }
        unary<UpdateTrackMetadataRequest, _>("UserService/UpdateTrackMetadata") { lib.update(it) }
        unary<DeleteMyAudioFilesRequest, _>("UserService/DeleteMyAudioFiles") { DeleteMyAudioFilesResponse(lib.delete(it.audioIds)) }
        unary<RecordPlaysRequest, _>("UserService/RecordPlays") { RecordPlaysResponse(lib.recordPlays(it.plays)) }
        unary<RegisterPushTokenRequest, _>("UserService/RegisterPushToken") {
            lib.registerPushToken(it.token, it.platform); RegisterPushTokenResponse()
        }
        unary<GetMyPlayStatsRequest, _>("UserService/GetMyPlayStats") { lib.playStats(it.audioIds) }
        unary<Empty, _>("UserService/GetMyLibraryOverview") { lib.overview() }
        unary<ListMyArtistsRequest, _>("UserService/ListMyArtists") { lib.artists(it) }
        unary<GetMyArtistRequest, _>("UserService/GetMyArtist") { lib.artist(it.artistId) }
        unary<ListMyAlbumsRequest, _>("UserService/ListMyAlbums") { lib.albums(it) }
        unary<GetMyAlbumRequest, _>("UserService/GetMyAlbum") { lib.album(it.albumId) }
        unary<Empty, _>("UserService/ListMySmartPlaylists") { ListMySmartPlaylistsResponse(lib.smartPlaylists()) }
        unary<GetMySmartPlaylistRequest, _>("UserService/GetMySmartPlaylist") { lib.smartPlaylist(it.id, it.limit, it.pageToken) }
        unary<Empty, _>("UserService/ListMyDuplicates") { ListMyDuplicatesResponse(lib.duplicates()) }
        unary<ListMyPlaylistsRequest, _>("UserService/ListMyPlaylists") { ListMyPlaylistsResponse(lib.playlists(it.audioId)) }
        unary<GetMyPlaylistRequest, _>("UserService/GetMyPlaylist") { lib.playlistDetail(it.playlistId) }
        unary<CreatePlaylistRequest, _>("UserService/CreatePlaylist") { lib.createPlaylist(it.name, it.description, it.audioIds) }
        unary<UpdatePlaylistRequest, _>("UserService/UpdatePlaylist") { lib.updatePlaylist(it.playlistId, it.name, it.description) }
        unary<DeletePlaylistRequest, Empty>("UserService/DeletePlaylist") { lib.deletePlaylist(it.playlistId); Empty() }
        unary<PlaylistTracksRequest, _>("UserService/AddToPlaylist") { lib.addToPlaylist(it.playlistId, it.audioIds) }
        unary<PlaylistTracksRequest, _>("UserService/RemoveFromPlaylist") { lib.removeFromPlaylist(it.playlistId, it.audioIds) }
        unary<PlaylistTracksRequest, _>("UserService/ReorderPlaylist") { lib.reorderPlaylist(it.playlistId, it.audioIds) }
    }

    /** Binds and starts serving; returns the bound port. */
    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = threads
        s.createContext("/") { ex ->
            try {
                val path = ex.requestURI.path
                when {
                    ex.requestMethod == "POST" && path.startsWith("/caldato.v1.") -> grpc(ex, path.removePrefix("/"))
                    path.startsWith("/login/") -> openLogin(ex, path.removePrefix("/login/"))
                    path.startsWith("/files/") -> serveFile(ex, path.removePrefix("/files/"))
                    else -> plain(ex, 404, "not found")
                }
            } catch (e: IOException) {
                // The client went away mid-answer; nothing more to tell it.
            } catch (e: Exception) {
                System.err.println("stub server: ${ex.requestURI}: $e")
                runCatching { plain(ex, 500, e.toString()) }
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s; pool = threads
        base = "http://127.0.0.1:${s.address.port}"
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null; pool = null
    }

    // ---- gRPC-Web ----

    private fun frame(flag: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(5 + payload.size).put(flag.toByte()).putInt(payload.size).put(payload).array()

    /** grpc-message is percent-encoded outside printable ASCII, as gRPC asks. */
    private fun pct(msg: String) = buildString {
        for (b in msg.toByteArray()) {
            val c = b.toInt() and 0xff
            if (c in 0x20..0x7e && c != '%'.code) append(c.toChar()) else append("%%%02X".format(c))
        }
    }

    private fun trailer(code: Int, msg: String) =
        frame(0x80, ("grpc-status:$code\r\n" + if (msg.isEmpty()) "" else "grpc-message:${pct(msg)}\r\n").toByteArray())

    private fun grpc(ex: HttpExchange, path: String) {
        val body = ex.requestBody.readAllBytes()
        var started = false
        fun emit(msg: ByteArray) {
            if (!started) {
                ex.responseHeaders.set("content-type", GRPC_WEB)
                ex.sendResponseHeaders(200, 0) // chunked: each frame goes out as it is written
                started = true
            }
            ex.responseBody.write(frame(0, msg))
            ex.responseBody.flush()
        }
        val (code, msg) = try {
            val m = methods[path] ?: throw Status(12, "unknown method $path")
            if (m.auth) checkToken(ex)
            if (body.isNotEmpty() && (body.size < 5 || body[0].toInt() != 0)) throw Status(3, "bad request frame")
            val len = if (body.size >= 5) ByteBuffer.wrap(body, 1, 4).int else 0
            if (len < 0 || 5 + len > body.size && body.isNotEmpty()) throw Status(3, "short request frame")
            m.call(if (body.isEmpty()) ByteArray(0) else body.copyOfRange(5, 5 + len), ::emit)
            0 to ""
        } catch (e: Status) {
            e.code to e.message.orEmpty()
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            // Undecodable request bytes are the caller's fault (3); anything else is ours (13).
            if (e is IllegalArgumentException) 3 to "invalid request: ${e.message}" else 13 to e.toString()
        }
        if (code != 0) println("$path → $code $msg")
        if (started) {
            ex.responseBody.write(trailer(code, msg))
        } else {
            // Trailers-only: the status goes in the headers, and again as a trailer frame.
            ex.responseHeaders.set("content-type", GRPC_WEB)
            if (code != 0) {
                ex.responseHeaders.set("grpc-status", "$code")
                ex.responseHeaders.set("grpc-message", pct(msg))
            }
            val t = trailer(code, msg)
            ex.sendResponseHeaders(200, t.size.toLong())
            ex.responseBody.write(t)
        }
    }

    private fun checkToken(ex: HttpExchange) {
        val auth = ex.requestHeaders.getFirst("authorization") ?: throw Status(16, "no session")
        val token = auth.removePrefix("Bearer ").trim()
        val expiresAt = sessions[token] ?: throw Status(16, "unknown session")
        if (nowSeconds() >= expiresAt) { sessions.remove(token); throw Status(16, "session expired") }
        callToken.set(token)
    }

    // ---- Plain HTTP ----

    private fun plain(ex: HttpExchange, status: Int, text: String, type: String = "text/plain; charset=utf-8") {
        val bytes = text.toByteArray()
        ex.responseHeaders.set("content-type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    /** The deep link: opening it confirms the sign-in that WaitBotLogin is waiting on. */
    private fun openLogin(ex: HttpExchange, code: String) {
        val p = logins[code]
        val (status, text) = when {
            p == null -> 404 to "This sign-in link is unknown or already used."
            nowSeconds() >= p.expiresAt -> 410 to "This sign-in link has expired. Start again in Caldato."
            else -> { p.opened.countDown(); 200 to "Signed in to Caldato. You can close this page." }
        }
        plain(ex, status, "<!doctype html><title>Caldato</title><p>$text</p>", "text/html; charset=utf-8")
    }

    /** The download link: the whole file (200), or the part a Range header asks for (206). */
    private fun serveFile(ex: HttpExchange, key: String) {
        val (id, expiresAt) = fileLinks[key] ?: return plain(ex, 404, "unknown link")
        if (nowSeconds() >= expiresAt) return plain(ex, 410, "link expired")
        val (file, mime) = try { library.fileOf(id) } catch (e: Status) { return plain(ex, 404, "no such file") }
        val size = file.length()
        ex.responseHeaders.set("content-type", mime)
        ex.responseHeaders.set("accept-ranges", "bytes")
        val range = ex.requestHeaders.getFirst("range")
        var start = 0L
        var end = size - 1
        var status = 200
        if (range != null) {
            val m = Regex("bytes=(\\d*)-(\\d*)").matchEntire(range.trim())
                ?: return plain(ex, 416, "bad range")
            val (a, b) = m.destructured
            if (a.isEmpty()) {
                start = maxOf(0, size - (b.toLongOrNull() ?: 0))
            } else {
                start = a.toLong()
                if (b.isNotEmpty()) end = minOf(end, b.toLong())
            }
            if (start >= size || start > end) {
                ex.responseHeaders.set("content-range", "bytes */$size")
                return plain(ex, 416, "")
            }
            ex.responseHeaders.set("content-range", "bytes $start-$end/$size")
            status = 206
        }
        val length = end - start + 1
        val head = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(status, if (head || length <= 0) -1 else length)
        if (head || length <= 0) return
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(8192)
            var left = length
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n <= 0) break
                ex.responseBody.write(buf, 0, n)
                left -= n
            }
        }
    }
}
