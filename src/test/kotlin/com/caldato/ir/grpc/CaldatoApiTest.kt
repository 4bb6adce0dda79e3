/*
 * Tests CaldatoApi over ScriptedTransport, a GrpcTransport whose lambdas decode request bytes and
 * encode canned replies with the same serializers the client uses. One test walks a paged listing
 * by page token and checks the authorization header. The other makes the transport throw
 * GrpcException with chosen status codes. It checks which codes audioDownloadUrl turns into null
 * and which it rethrows.
 */
package com.caldato.ir.grpc

import com.caldato.ir.proto.AudioDownloadUrl
import com.caldato.ir.proto.AudioFile
import com.caldato.ir.proto.ListMyAudioFilesRequest
import com.caldato.ir.proto.ListMyAudioFilesResponse
import com.caldato.ir.proto.decode
import com.caldato.ir.proto.encode
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** A transport answering unary calls with [reply] and streams with [stream]; it logs each call. */
internal class ScriptedTransport(
    val stream: (String, ByteArray) -> Flow<ByteArray> = { _, _ -> emptyFlow() },
    val reply: (String, ByteArray) -> ByteArray,
) : GrpcTransport {
    // Holds one entry of path and metadata per unary call, so tests can count calls and read the
    // headers sent.
    val calls = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()

    override suspend fun unary(path: String, request: ByteArray, metadata: Map<String, String>): ByteArray {
        calls += path to metadata
        return reply(path, request)
    }

    // Stream calls go straight to the lambda and are not logged in calls.
    override fun serverStream(path: String, request: ByteArray, metadata: Map<String, String>) = stream(path, request)
}

class CaldatoApiTest {
    @Test
    fun `listAllMyAudioFiles drops repeated ids and stops at an empty page`() = runBlocking {
        // Pages are keyed by the token each request carries, and the empty token is the first
        // page. Id 2 appears on two pages. Page "b" is empty yet names a next token "c" that has
        // no entry, so asking for it would throw from getValue.
        val pages = mapOf(
            "" to ListMyAudioFilesResponse(listOf(AudioFile(id = 1), AudioFile(id = 2)), nextPageToken = "a"),
            "a" to ListMyAudioFilesResponse(listOf(AudioFile(id = 2), AudioFile(id = 3)), nextPageToken = "b"),
            "b" to ListMyAudioFilesResponse(emptyList(), nextPageToken = "c"),
        )
        val t = ScriptedTransport { _, req ->
            val token = decode(ListMyAudioFilesRequest.serializer(), req).pageToken
            encode(ListMyAudioFilesResponse.serializer(), pages.getValue(token))
        }
        // Only ids 1, 2 and 3 come back: the second copy of id 2 is dropped.
        assertEquals(listOf(1L, 2L, 3L), CaldatoApi(t) { "tok" }.listAllMyAudioFiles().map { it.id })
        // Three calls cover tokens "", "a" and "b"; the empty page stops the loop before "c" is
        // requested.
        assertEquals(3, t.calls.size)
        // The token lambda's value is sent as "Bearer " plus the token under the lowercase
        // authorization key.
        assertEquals("Bearer tok", t.calls[0].second["authorization"])
    }

    @Test
    fun `audioDownloadUrl falls back to null except for the codes that rethrow`() = runBlocking {
        var code = 0
        var url = ""
        // The lambda reads code and url on every call, so the loops below can change them between
        // calls; any nonzero code makes the call throw with that status.
        val api = CaldatoApi(ScriptedTransport { _, _ ->
            if (code != 0) throw GrpcException(code, "x")
            encode(AudioDownloadUrl.serializer(), AudioDownloadUrl(url = url, size = 3))
        }) { null }
        // Statuses 2, 13 and 14 are swallowed and give null.
        for (c in listOf(2, 13, 14)) {
            code = c
            assertNull(api.audioDownloadUrl(1))
        }
        // Statuses 16, 5, 9 and 1 escape with their code unchanged.
        for (c in listOf(16, 5, 9, 1)) {
            code = c
            assertEquals(c, assertFailsWith<GrpcException> { api.audioDownloadUrl(1) }.code)
        }
        code = 0
        // A successful reply whose url is empty also gives null.
        assertNull(api.audioDownloadUrl(1))
        url = "http://x/f"
        assertEquals("http://x/f", api.audioDownloadUrl(1)?.url)
    }
}
