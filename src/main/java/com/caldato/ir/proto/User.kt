package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * The signed-in account. Fields absent on the wire decode as zero or empty.
 */
@Serializable
data class User(
    @ProtoNumber(1) val id: Long = 0L,
    @ProtoNumber(2) val username: String = "",
    @ProtoNumber(3) val firstName: String = "",
    @ProtoNumber(4) val lastName: String = "",
)
