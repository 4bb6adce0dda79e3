package com.caldato.ir.data

import com.caldato.ir.proto.AudioFile

/**
 * Merges remote songs, the offline cache, and phone-local tracks into one list, newest first.
 * Without a token only the offline cache stands in for the remote songs.
 */
internal fun mergeTracks(
    remote: List<AudioFile>,
    down: Map<Long, DownloadedAudio>,
    local: List<Track>,
    token: String?,
): List<Track> {
    val remoteTracks =
        if (token != null) {
            val current = remote.map(AudioFile::toTrack)
            // Cached downloads whose audio id matches a current remote song are dropped, so each
            // song appears once.
            val known = current.mapNotNull { it.remoteId }.toSet()
            current + down.values.filter { it.audioId !in known }.map(DownloadedAudio::toTrack)
        } else {
            // With no token, remote is ignored entirely and every cached download is listed.
            down.values.map(DownloadedAudio::toTrack)
        }
    return (remoteTracks + local).sortedWith(newestFirst)
}
