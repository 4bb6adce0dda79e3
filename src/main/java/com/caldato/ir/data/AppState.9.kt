package com.caldato.ir.data

import androidx.compose.ui.graphics.ImageBitmap
import com.caldato.ir.grpc.GrpcException
import com.caldato.ir.grpc.CaldatoApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class AppState(
    private val services: PlatformServices = PlatformServices(),
) {
    private val usage = DataUsageMeter(services)

    private val json = Json { ignoreUnknownKeys = true }

    /** Every API round-trip is recorded in the usage meter, bucketed by its path. */
    private val api = CaldatoApi(json) { path, bytes ->
        usageKindOf(path)?.let { usage.add(it, bytes) }
    }

    private val artCache = mutableMapOf<String, ImageBitmap?>()

    /** Album art for a track, or null. Remote artwork is cached on disk. */
    suspend fun artwork(track: Track): ImageBitmap? {
        if (!track.hasArtwork) return null
        // A key stored with null counts as present, so a track whose artwork came back null is not
        // fetched again.
        if (track.key in artCache) return artCache[track.key]
        val img = try {
            when (track.source) {
                TrackSource.Local -> services.local?.artwork(track)
                TrackSource.Remote -> remoteArtwork(track.remoteId!!)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops; the broader catch
            // below would otherwise swallow it.
            throw e
        } catch (e: Throwable) {
            // Failures return null without caching, so the next call for this track retries the
            // load.
            return null
        }
        // The cache is dropped whole rather than evicted per entry; once it passes 300 keys, every
        // later track reloads.
        if (artCache.size > 300) artCache.clear()   // bound memory; re-decode from disk cache as needed
        artCache[track.key] = img
        return img
    }

    private suspend fun remoteArtwork(id: Long): ImageBitmap? {
        // Disk cache first.
        val bytes = services.offline.loadArtwork(id) ?: run {
            // When signed out there is no disk copy and no network call, so remote artwork is
            // null.
            if (!isLoggedIn()) return null
            val t = api.thumbnail(id)
            // Record the download in the usage meter: payload plus framing and metadata overhead.
            val a = audioFor(id)
            usage.add(
                UsageKind.Artwork,
                wire = t.data.size + 5L + 400L,
                trackId = id,
                artist = mainArtist(a),
                title = a?.toTrack()?.title ?: "",
            )
            // The usage meter is charged before this check, so an empty thumbnail still counts as
            // a download but is never saved to disk.
            if (t.data.isEmpty()) return null
            services.offline.saveArtwork(id, t.data)
            t.data
        }
        return withContext(services.io) { decodeBitmap(bytes) }
    }

    // ── Shared helpers ───────────────────────────────────────────────────────

    fun nowSeconds(): Long = services.nowSeconds()

    companion object {
        fun friendly(e: Throwable): String = when {
            // gRPC status UNAVAILABLE
            e is GrpcException && e.code == 14 ->
                "Can't reach the server. Check your connection."
            // gRPC status UNAUTHENTICATED
            e is GrpcException && e.code == 16 ->
                "Your session expired. Please sign in again."
            e is GrpcException -> e.message ?: "Server error"
            else -> e.message ?: e.toString()
        }
    }
}
