package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * The login code, the bot link that confirms it, and when it expires (epoch seconds).
 */
@Serializable
data class StartBotLoginResponse(
    @ProtoNumber(1) val code: String = "",
    @ProtoNumber(2) val deepLink: String = "",
    @ProtoNumber(3) val expiresAt: Long = 0L,
)
