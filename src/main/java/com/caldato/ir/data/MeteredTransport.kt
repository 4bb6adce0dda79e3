package com.caldato.ir.data

import com.caldato.ir.grpc.GrpcTransport
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

/**
 * Decorates a [GrpcTransport] so every call reports the bytes it moves to [onBytes], keyed by
 * the call path. Streaming calls are counted by overriding `serverStream`, unary calls by
 * overriding `unary`.
 *
 * Accounting is approximate: it counts the gRPC-Web frames (5‑byte header + payload) plus a
 * fixed per‑call header overhead.
 */
class MeteredTransport(
    private val inner: GrpcTransport,
    private val onBytes: (endpoint: String, bytes: Long) -> Unit,
) : GrpcTransport {

    /**
     * The request and call overhead are charged when collection starts, so a stream that is never
     * collected reports nothing; each received message then adds its payload plus one frame
     * header.
     */
    override fun serverStream(
        path: String,
        request: ByteArray,
        metadata: Map<String, String>,
    ): Flow<ByteArray> = inner.serverStream(path, request, metadata)
        .onStart { onBytes(path, request.size + FRAME_HEADER + CALL_OVERHEAD) }
        .onEach { message -> onBytes(path, message.size + FRAME_HEADER) }

    override suspend fun unary(path: String, request: ByteArray, metadata: Map<String, String>): ByteArray {
        // The request is charged before the call, so a failing call still reports its outgoing
        // bytes but no response bytes.
        onBytes(path, request.size + FRAME_HEADER + CALL_OVERHEAD)
        val response = inner.unary(path, request, metadata)
        onBytes(path, response.size + FRAME_HEADER)
        return response
    }

    companion object {
        // gRPC-Web frame header (1 flag byte + 4 length bytes).
        private const val FRAME_HEADER = 5L

        // Rough per-call HTTP/2 headers + grpc trailers, counted once for the request.
        const val CALL_OVERHEAD = 400L
    }
}
