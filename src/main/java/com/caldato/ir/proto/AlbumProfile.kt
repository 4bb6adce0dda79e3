package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Fields use kotlinx protobuf tag numbers; renumbering breaks decoding of already encoded data,
 * and every field defaults when absent.
 */
@Serializable
data class AlbumProfile(
    @ProtoNumber(1) val album: Album? = null,
    @ProtoNumber(2) val tracks: List<AudioFile> = emptyList(),
    // Total number of tracks on the album (0 = absent).
    @ProtoNumber(3) val trackTotal: Int = 0,
    @ProtoNumber(4) val missingTrackNumbers: List<Int> = emptyList(),
    // Further catalog tracks credited to this album.
    @ProtoNumber(5) val otherTracks: List<CatalogTrack> = emptyList(),
)
