/*
 * Models the two playlist sheets as a closed set, each carrying the audio ids it acts on.
 */
package com.caldato.ir.data

import com.caldato.ir.proto.Playlist

/** Which playlist sheet is presented. */
sealed interface PlaylistSheet {
    data class AddTo(val audioIds: List<Long>, val label: String) : PlaylistSheet
    /**
     * The playlist may be null here.
     */
    data class Name(val playlist: Playlist?, val audioIds: List<Long>) : PlaylistSheet
}
