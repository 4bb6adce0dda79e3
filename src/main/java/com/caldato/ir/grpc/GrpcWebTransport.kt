package com.caldato.ir.grpc

import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** The transport the app talks to [baseUrl] with: gRPC-Web (binary) over HTTP. */
fun createTransport(baseUrl: String): GrpcTransport = GrpcWebTransport(baseUrl)

/**
 * gRPC-Web over OkHttp: `POST {base}/{path}` with content type `application/grpc-web+proto`.
 * Both directions use 5-byte frames (flag byte, big-endian length, payload); a response's data
 * frames have flag 0x00 and its last frame, flag 0x80, holds the trailers `grpc-status` and
 * `grpc-message`. A trailers-only error carries them in the response headers instead.
 */
internal class GrpcWebTransport(baseUrl: String) : GrpcTransport {
    // Trailing slashes are dropped so that "$base/$path" never holds a double slash, given that
    // [path] has no leading slash.
    private val base = baseUrl.trimEnd('/')

    private val client = OkHttpClient.Builder()
        // Downloads and the login wait are long-lived streams; don't let them starve unary calls.
        .dispatcher(Dispatcher().apply { maxRequests = 64; maxRequestsPerHost = 32 })
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Streams may wait long between messages (the login wait blocks until confirmed). */
    private val streamClient = client.newBuilder().readTimeout(15, TimeUnit.MINUTES).build()

    // Wraps [request] in one gRPC-Web data frame: flag 0 (not compressed), a 4-byte big-endian
    // length, then the payload.
    private fun call(client: OkHttpClient, path: String, request: ByteArray, metadata: Map<String, String>): Call {
        val frame = ByteArray(5 + request.size)
        frame[0] = 0
        // Byte i holds bits 24-8i to 31-8i of the size; a 300-byte request gets the header 00 00
        // 00 01 2C.
        for (i in 0 until 4) frame[1 + i] = (request.size ushr (24 - 8 * i)).toByte()
        request.copyInto(frame, 5)
        val req = Request.Builder()
            .url("$base/$path")
            .post(frame.toRequestBody(CONTENT_TYPE.toMediaType()))
            .header("x-grpc-web", "1")
            .header("accept", CONTENT_TYPE)
            .apply { metadata.forEach { (k, v) -> header(k, v) } }
            .build()
        return client.newCall(req)
    }

    override suspend fun unary(path: String, request: ByteArray, metadata: Map<String, String>): ByteArray =
        suspendCancellableCoroutine { cont ->
            val call = call(client, path, request, metadata)
            // Cancelling the coroutine also cancels the HTTP call, so an abandoned request does
            // not keep running.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Network failures become UNAVAILABLE (14), the same status a server that
                    // can't be reached would give.
                    cont.resumeWithException(GrpcException(UNAVAILABLE, e.message ?: "network error"))
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = runCatching {
                        var message: ByteArray? = null
                        // Only the first data message is kept, but the callback returns true so
                        // the rest are read and the trailer status is still checked.
                        response.use { readFrames(it) { m -> if (message == null) message = m; true } }
                        // A unary reply always holds one message; an empty one may be left out.
                        message ?: ByteArray(0)
                    }.recoverCatching { if (it is IOException) throw GrpcException(UNAVAILABLE, it.message) else throw it }
                    cont.resumeWith(result)
                }
            })
        }

    override fun serverStream(path: String, request: ByteArray, metadata: Map<String, String>): Flow<ByteArray> =
        callbackFlow {
            // Uses streamClient, whose 15-minute read timeout lets the login wait sit idle between
            // messages.
            val call = call(streamClient, path, request, metadata)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    close(GrpcException(UNAVAILABLE, e.message ?: "network error"))
                }

                override fun onResponse(call: Call, response: Response) {
                    // Each message is handed on as soon as its frame is read; a full buffer holds
                    // the reader back. Once the collector is gone, reading stops.
                    val error = try {
                        // trySendBlocking blocks this OkHttp thread while the buffer is full; once
                        // the channel is closed it fails, and the false result stops reading with
                        // no error.
                        response.use { readFrames(it) { m -> trySendBlocking(m).isSuccess } }
                        null
                    } catch (e: IOException) {
                        GrpcException(UNAVAILABLE, e.message ?: "network error")
                    } catch (e: GrpcException) {
                        e
                    }
                    // A null error closes the flow normally; any other error is thrown to the
                    // collector.
                    close(error)
                }
            })
            // Keeps the flow open until the callback closes it or collection stops, and cancels
            // the HTTP call in both cases.
            awaitClose { call.cancel() }
        }

    /**
     * Reads the response's frames, handing each data message to [onMessage] until it returns
     * false, and throws [GrpcException] for a non-OK status.
     */
    private fun readFrames(response: Response, onMessage: (ByteArray) -> Boolean) {
        // Header values come first; in a normal response they are absent and the trailer frame
        // supplies them.
        var status = response.header("grpc-status")?.toIntOrNull()
        var message = response.header("grpc-message")
        // Trailers-only: the status and message came in the headers, with no body to read.
        if (status != null && status != 0) throw GrpcException(status, decodeMessage(message))
        // Checked after the trailers-only case, so a gRPC status in the headers wins over the HTTP
        // code.
        if (response.code != 200) throw GrpcException(statusOfHttp(response.code), "HTTP ${response.code}")
        val source = response.body.source()
        while (!source.exhausted()) {
            val flag = source.readByte().toInt() and 0xFF
            // The length is unsigned 32-bit; the mask keeps sizes of 2^31 and above from turning
            // negative.
            val length = source.readInt().toLong() and 0xFFFFFFFFL
            val payload = source.readByteArray(length)
            // Flag bit 0x80 marks the trailer frame. Its status replaces the one from the headers,
            // and nothing after it is read.
            if (flag and 0x80 != 0) {
                // Trailers are "name: value" lines. Names are trimmed and lowercased, and lines
                // with no colon or an empty name are dropped.
                val trailers = payload.decodeToString().split("\r\n", "\n")
                    .mapNotNull { line -> line.indexOf(':').takeIf { it > 0 }?.let { line.substring(0, it).trim().lowercase() to line.substring(it + 1).trim() } }
                    .toMap()
                trailers["grpc-status"]?.toIntOrNull()?.let { status = it }
                trailers["grpc-message"]?.let { message = it }
                break
            }
            // Flag bit 0x01 marks a compressed payload, which this reader can't decode.
            if (flag and 0x01 != 0) throw GrpcException(UNIMPLEMENTED, "compressed messages are not supported")
            // Returning here skips the status check, so a collector that stopped early never gets
            // an error.
            if (!onMessage(payload)) return
        }
        // A body that ends with no trailer frame, after headers with no grpc-status, counts as
        // INTERNAL.
        when (val s = status) {
            0 -> Unit
            null -> throw GrpcException(INTERNAL, "response ended without a grpc-status")
            else -> throw GrpcException(s, decodeMessage(message))
        }
    }

    // Standard gRPC status codes.
    private companion object {
        const val CONTENT_TYPE = "application/grpc-web+proto"
        const val UNKNOWN = 2
        const val PERMISSION_DENIED = 7
        const val UNIMPLEMENTED = 12
        const val INTERNAL = 13
        const val UNAVAILABLE = 14
        const val UNAUTHENTICATED = 16

        /** grpc-message is percent-encoded; a plus sign stands for itself. */
        fun decodeMessage(m: String?): String? =
            m?.let { runCatching { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }.getOrDefault(it) }

        /** The gRPC status for an HTTP error with no grpc-status, as the gRPC HTTP mapping gives it. */
        fun statusOfHttp(code: Int): Int = when (code) {
            400 -> INTERNAL
            401 -> UNAUTHENTICATED
            403 -> PERMISSION_DENIED
            404 -> UNIMPLEMENTED
            // Rate-limit and gateway errors map to UNAVAILABLE, the same code network failures
            // get.
            429, 502, 503, 504 -> UNAVAILABLE
            else -> UNKNOWN
        }
    }
}
