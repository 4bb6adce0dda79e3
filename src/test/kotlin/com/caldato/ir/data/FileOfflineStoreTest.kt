/*
 * Tests FileOfflineStore downloads over a local HTTP link and a scripted stream fallback. The HTTP
 * handler answers in one of three modes and records each Range header. The scripted stream records
 * the offset each stream request asks for. fetch seeds an optional .part file, runs a download,
 * and returns the bytes of the finished file, so each case checks the whole result.
 */
package com.caldato.ir.data

import com.caldato.ir.grpc.CaldatoApi
import com.caldato.ir.grpc.ScriptedTransport
import com.caldato.ir.proto.AudioDownloadUrl
import com.caldato.ir.proto.AudioFile
import com.caldato.ir.proto.DownloadAudioRequest
import com.caldato.ir.proto.FileChunk
import com.caldato.ir.proto.decode
import com.caldato.ir.proto.encode
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Test

class FileOfflineStoreTest {
    /**
     * The (i × 7) byte pattern makes a misplaced offset show up as different bytes.
     */
    private val content = ByteArray(3000) { (it * 7).toByte() }

    @Test
    fun `download resumes a partial file by Range, over a 200 and after a short body`() = runBlocking {
        // How the link answers: "range" honours Range (206), "full" ignores it (200), "short" sends 1000 bytes.
        var mode = "range"
        val ranges = mutableListOf<String?>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/f") { ex ->
            val range = ex.requestHeaders.getFirst("Range").also { ranges += it }
            // "bytes=N-" parses to N; with no header the body starts at 0.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            val (code, body) = when (mode) {
                "range" -> (if (range != null) 206 else 200) to content.copyOfRange(from, content.size)
                "full" -> 200 to content
                else -> 200 to content.copyOf(1000)
            }
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.write(body)
            ex.close()
        }
        server.start()
        val streamedFrom = mutableListOf<Long>()
        val api = CaldatoApi(ScriptedTransport(stream = { _, req ->
            val off = decode(DownloadAudioRequest.serializer(), req).offset.also { streamedFrom += it }
            val chunk = FileChunk(1, content.copyOfRange(off.toInt(), content.size), off, content.size.toLong())
            flowOf(encode(FileChunk.serializer(), chunk))
        }) { _, _ ->
            val url = "http://127.0.0.1:${server.address.port}/f"
            // The link reports the full 3000-byte size, which the store can compare with what it
            // received.
            encode(AudioDownloadUrl.serializer(), AudioDownloadUrl(url, 0, content.size.toLong(), "audio/mpeg", "a.mp3"))
        }) { "t" }
        val root = Files.createTempDirectory("offline").toFile()
        val store = FileOfflineStore(root)
        suspend fun fetch(id: Long, partial: ByteArray?): ByteArray {
            // The partial file goes under audio/<id>.part in the store root, where download looks
            // for it.
            partial?.let { File(root, "audio/$id.part").writeBytes(it) }
            store.download(api, AudioFile(id = id, fileName = "a.mp3"), {}, { _, _ -> })
            return File(store.playableUri(id)!!).readBytes()
        }
        try {
            assertContentEquals(content, fetch(1, content.copyOf(1000)))
            // The resume asked for exactly the 1000 bytes already on disk.
            assertEquals("bytes=1000-", ranges.last())
            mode = "full"
            // The partial file holds 1000 zero bytes. A 200 answer carries the whole body, so the
            // store must replace the partial file rather than append to it, or the result would
            // not match.
            assertContentEquals(content, fetch(2, ByteArray(1000)))
            mode = "short"
            assertContentEquals(content, fetch(3, null))
            // Only the short case used the stream, resuming from the 1000 bytes the link gave.
            assertEquals(listOf(1000L), streamedFrom)
            assertEquals(listOf(1L, 2L, 3L), store.list().map { it.audioId })
        } finally {
            server.stop(0)
            root.deleteRecursively()
        }
    }
}
