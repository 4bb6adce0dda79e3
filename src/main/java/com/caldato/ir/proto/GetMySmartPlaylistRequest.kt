/*
 * Defines a message encoded with kotlinx protobuf, where each field is matched by its ProtoNumber
 * tag.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Fields missing from the input decode to these defaults.
 */
@Serializable
data class GetMySmartPlaylistRequest(
    @ProtoNumber(1) val id: String = "",
    @ProtoNumber(2) val limit: Long = 0L,
    @ProtoNumber(3) val pageToken: String = ""
)
