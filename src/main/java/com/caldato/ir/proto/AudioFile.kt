package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * One song in the user's library. Timestamps are epoch seconds and [duration] is in seconds.
 * Every field has a default, so missing fields decode and callers can build one by name.
 */
@Serializable
data class AudioFile(
    @ProtoNumber(1) val id: Long = 0L,
    @ProtoNumber(2) val title: String = "",
    @ProtoNumber(3) val performer: String = "",
    @ProtoNumber(4) val fileName: String = "",
    @ProtoNumber(5) val mimeType: String = "",
    @ProtoNumber(6) val duration: Long = 0L,
    @ProtoNumber(7) val fileSize: Long = 0L,
    @ProtoNumber(8) val thumbnailFileId: String = "",
    @ProtoNumber(9) val createdAt: Long = 0L,
    @ProtoNumber(10) val updatedAt: Long = 0L,
    @ProtoNumber(11) val displayTitle: String = "",
    @ProtoNumber(12) val primaryArtists: List<String> = emptyList(),
    @ProtoNumber(13) val featuredArtists: List<String> = emptyList(),
    @ProtoNumber(14) val albumTitle: String = "",
    @ProtoNumber(15) val albumArtist: String = "",
    @ProtoNumber(16) val releaseYear: Int = 0,
    @ProtoNumber(17) val trackNumber: Int = 0,
    @ProtoNumber(18) val genre: String = "",
    @ProtoNumber(19) val editedFields: List<String> = emptyList(),
    @ProtoNumber(20) val albumId: Long = 0L,
    @ProtoNumber(21) val credits: List<ArtistCredit> = emptyList(),
)
