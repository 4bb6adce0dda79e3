/*
 * Protobuf-serializable session record holding a token, expiry value and optional user in fields
 * one to three.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Fields missing from encoded input decode to their defaults: empty token, zero expiry, null user.
 */
@Serializable
public data class Session(
    @ProtoNumber(1) val token: String = "",
    @ProtoNumber(2) val expiresAt: Long = 0L,
    @ProtoNumber(3) val user: User? = null,
)
