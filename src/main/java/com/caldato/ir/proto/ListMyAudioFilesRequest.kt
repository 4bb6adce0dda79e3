package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Request to list audio files.
 */
@Serializable
data class ListMyAudioFilesRequest(
    /** Content query string */
    @ProtoNumber(1) val query: String = "",
    /** Maximum number of results */
    @ProtoNumber(2) val limit: Long = 0,
    /** Offset for pagination */
    @ProtoNumber(3) val offset: Long = 0,
    /** Cursor for pagination */
    @ProtoNumber(9) val pageToken: String = "",
    /** Filter by artist ID */
    @ProtoNumber(4) val artistId: Long = 0,
    /** Filter by album ID */
    @ProtoNumber(5) val albumId: Long = 0,
    /** Filter by decade */
    @ProtoNumber(10) val decade: Int = 0
)
