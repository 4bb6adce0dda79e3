package com.caldato.ir.data

import com.caldato.ir.grpc.CaldatoApi
import com.caldato.ir.proto.AudioFile

/** Cross-platform contract for persisting downloaded audio for offline playback. */
interface OfflineStore {
    /**
     * Unlike the members below, the methods without bodies must be implemented by every platform
     * store.
     */
    suspend fun list(): List<DownloadedAudio>

    /**
     * Downloads [audio], reporting progress ([onProgress]) and network bytes
     * ([onNetworkBytes]).
     */
    suspend fun download(
        api: CaldatoApi,
        audio: AudioFile,
        onNetworkBytes: (Long) -> Unit = {},
        onProgress: (written: Long, total: Long) -> Unit,
    ): DownloadedAudio

    /**
     * Partial downloads are cleared separately through clearPartial, and artwork through
     * clearArtwork.
     */
    suspend fun delete(audioId: Long)

    /** A media-source URI for the local copy, or null when not downloaded. */
    suspend fun playableUri(audioId: Long): String?

    suspend fun loadArtwork(audioId: Long): ByteArray?

    suspend fun saveArtwork(audioId: Long, bytes: ByteArray)

    /** Approximate bytes used by downloaded audio + artwork. */
    suspend fun usedBytes(): Long

    /** Bytes used by the artwork cache. Defaults to 0. */
    suspend fun artworkBytes(): Long = 0

    /** Wipes the artwork cache only. No-op by default. */
    suspend fun clearArtwork() = Unit

    /** Bytes held by in-flight/partial downloads. Defaults to 0. */
    suspend fun partialBytes(): Long = 0

    /** Deletes every partial download not belonging to [keep] audio ids. No-op by default. */
    suspend fun clearPartial(keep: Set<Long>) = Unit

    /** Free space in bytes, or null when unknown. */
    suspend fun freeBytes(): Long? = null
}
