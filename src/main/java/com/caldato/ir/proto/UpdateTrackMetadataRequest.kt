package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Request to update the metadata fields of a track.
 */
@Serializable
data class UpdateTrackMetadataRequest(
    @ProtoNumber(1) val audioId: Long = 0L,
    @ProtoNumber(2) val title: String? = null,
    @ProtoNumber(3) val artists: ArtistNames? = null,
    @ProtoNumber(4) val album: String? = null,
    @ProtoNumber(5) val albumArtist: String? = null,
    @ProtoNumber(6) val releaseYear: Int? = null,
    @ProtoNumber(7) val trackNumber: Int? = null,
    @ProtoNumber(8) val genre: String? = null,
    @ProtoNumber(9) val reset: Boolean = false,
)
