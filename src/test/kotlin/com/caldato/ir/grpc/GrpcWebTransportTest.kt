package com.caldato.ir.grpc

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.Test

class GrpcWebTransportTest {
    @Test
    fun `errors come out as GrpcException with their status`() = runBlocking {
        // Port 0 lets the system choose a free port, read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/trailers") { ex ->
            ex.responseHeaders.set("grpc-status", "5")
            // Only percent escapes are decoded, so %20 becomes a space while the plus sign stays,
            // as the assertion below expects.
            ex.responseHeaders.set("grpc-message", "no%20such+file")
            // A length of -1 sends the headers with no body, so the status exists only in the
            // headers.
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        server.createContext("/missing") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        // A frame that promises 100 bytes but the body ends after 3.
        server.createContext("/cut") { ex ->
            ex.sendResponseHeaders(200, 0)
            // A gRPC-web frame header: one flag byte, then a four-byte big-endian length (100
            // here), followed by just 3 payload bytes.
            ex.responseBody.write(byteArrayOf(0, 0, 0, 0, 100, 1, 2, 3))
            ex.close()
        }
        server.start()
        val port = server.address.port
        try {
            val t = createTransport("http://127.0.0.1:$port/")
            val trailers = assertFailsWith<GrpcException> { t.unary("trailers", ByteArray(0), emptyMap()) }
            assertEquals(5, trailers.code)
            assertEquals("no such+file", trailers.message)
            assertEquals(12, assertFailsWith<GrpcException> { t.unary("missing", ByteArray(0), emptyMap()) }.code)
            assertEquals(14, assertFailsWith<GrpcException> { t.unary("cut", ByteArray(0), emptyMap()) }.code)
        } finally {
            server.stop(0)
        }
        // Nothing listens on the port any more: the connection itself fails.
        val gone = createTransport("http://127.0.0.1:$port")
        assertEquals(14, assertFailsWith<GrpcException> { gone.unary("x", ByteArray(0), emptyMap()) }.code)
    }
}
