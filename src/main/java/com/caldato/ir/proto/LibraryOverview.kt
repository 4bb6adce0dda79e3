package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Totals for the whole library: counts, total duration (seconds) and size (bytes), and the
 * genre and year breakdowns.
 */
@Serializable
data class LibraryOverview(
    @ProtoNumber(1) val trackCount: Long = 0L,
    @ProtoNumber(2) val artistCount: Long = 0L,
    @ProtoNumber(3) val albumCount: Long = 0L,
    @ProtoNumber(4) val totalDuration: Long = 0L,
    @ProtoNumber(5) val totalSize: Long = 0L,
    @ProtoNumber(6) val genres: List<GenreCount> = emptyList(),
    @ProtoNumber(7) val years: List<YearCount> = emptyList(),
)
