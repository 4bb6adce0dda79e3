package com.caldato.ir.data

/**
 * The track editor's working fields. A blank field means nothing is
 * set there.
 */
data class TrackForm(
    val title: String = "",
    val artists: String = "",
    val featured: String = "",
    val album: String = "",
    val albumArtist: String = "",
    val year: String = "",
    val trackNumber: String = "",
    val genre: String = "",
)
