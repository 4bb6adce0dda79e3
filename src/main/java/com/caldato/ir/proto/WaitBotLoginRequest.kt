/*
 * Protobuf message carrying one string code as field 1, via kotlinx.serialization.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class WaitBotLoginRequest(
    @ProtoNumber(1) val code: String = "",
)
