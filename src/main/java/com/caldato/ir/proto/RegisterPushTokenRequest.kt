/*
 * Protobuf message carrying a token and a platform as string fields 1 and 2, each falling back to
 * its default when missing.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class RegisterPushTokenRequest(
    @ProtoNumber(1) val token: String = "",
    @ProtoNumber(2) val platform: String = "",
)
