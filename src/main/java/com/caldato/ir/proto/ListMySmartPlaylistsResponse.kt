/*
 * Protobuf response holding smart playlists in field 1; a missing field decodes as an empty list.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class ListMySmartPlaylistsResponse(
    @ProtoNumber(1) val playlists: List<SmartPlaylist> = emptyList(),
)
