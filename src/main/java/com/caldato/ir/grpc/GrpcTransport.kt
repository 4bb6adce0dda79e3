package com.caldato.ir.grpc

import kotlinx.coroutines.flow.Flow

/**
 * Moves encoded messages to and from the server. [path] is `package.Service/Method` with no
 * leading slash; [metadata] becomes request headers. Failures surface as [GrpcException].
 */
interface GrpcTransport {
    /**
     * Sends one encoded request and returns the single encoded reply.
     */
    suspend fun unary(path: String, request: ByteArray, metadata: Map<String, String>): ByteArray

    /** Each response message is emitted as it arrives; the call is cancelled when collection stops. */
    fun serverStream(path: String, request: ByteArray, metadata: Map<String, String>): Flow<ByteArray>
}
