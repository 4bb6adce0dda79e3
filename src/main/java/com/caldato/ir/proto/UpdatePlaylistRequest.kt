/*
 * Defines a protobuf message holding a playlist id plus an optional new name and description.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Fields absent from the encoded bytes decode to these defaults: id zero, name and description
 * null.
 */
@Serializable
data class UpdatePlaylistRequest(
    @ProtoNumber(1)
    val playlistId: Long = 0L,

    @ProtoNumber(2)
    val name: String? = null,

    @ProtoNumber(3)
    val description: String? = null
)
