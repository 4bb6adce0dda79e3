package com.caldato.ir.grpc

/** A call that ended with a non-OK gRPC status [code]; 14 (UNAVAILABLE) also stands for I/O failures. */
class GrpcException(val code: Int, message: String?) : Exception(message) {
    /** Status 16: the session token is missing, expired or revoked. */
    val isUnauthenticated: Boolean get() = code == 16
}
