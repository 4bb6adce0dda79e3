/*
 * Protobuf message holding an optional playlist and its tracks, which default to an empty list.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class PlaylistDetail(
    @ProtoNumber(1) val playlist: Playlist? = null,
    @ProtoNumber(2) val tracks: List<AudioFile> = emptyList(),
)
