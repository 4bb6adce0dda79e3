/*
 * Wraps the caldato.v1 gRPC services in typed Kotlin calls: each request value is serialized to
 * bytes, sent through GrpcTransport with an authorization header built from the token provider,
 * and the reply bytes are decoded into the response type. Unary calls go through unary(), or
 * user() for UserService methods with inferred serializers. Streaming calls map each frame through
 * decode. allPages and listAllMyAudioFiles walk page tokens and merge the results.
 * audioDownloadUrl returns null on some failures so callers can stream the file instead.
 */
package com.caldato.ir.grpc

import com.caldato.ir.proto.AlbumProfile
import com.caldato.ir.proto.ArtistProfile
import com.caldato.ir.proto.AudioDownloadUrl
import com.caldato.ir.proto.AudioFile
import com.caldato.ir.proto.CreatePlaylistRequest
import com.caldato.ir.proto.DeleteMyAudioFilesRequest
import com.caldato.ir.proto.DeleteMyAudioFilesResponse
import com.caldato.ir.proto.DeletePlaylistRequest
import com.caldato.ir.proto.DownloadAudioRequest
import com.caldato.ir.proto.Empty
import com.caldato.ir.proto.FileChunk
import com.caldato.ir.proto.GetAudioDownloadUrlRequest
import com.caldato.ir.proto.GetAudioThumbnailRequest
import com.caldato.ir.proto.GetMyAlbumRequest
import com.caldato.ir.proto.GetMyArtistRequest
import com.caldato.ir.proto.GetMyPlayStatsRequest
import com.caldato.ir.proto.GetMyPlayStatsResponse
import com.caldato.ir.proto.GetMyPlaylistRequest
import com.caldato.ir.proto.GetMySmartPlaylistRequest
import com.caldato.ir.proto.LibraryOverview
import com.caldato.ir.proto.ListMyAlbumsRequest
import com.caldato.ir.proto.ListMyAlbumsResponse
import com.caldato.ir.proto.ListMyArtistsRequest
import com.caldato.ir.proto.ListMyArtistsResponse
import com.caldato.ir.proto.ListMyAudioFilesRequest
import com.caldato.ir.proto.ListMyAudioFilesResponse
import com.caldato.ir.proto.ListMyDuplicatesResponse
import com.caldato.ir.proto.ListMyPlaylistsRequest
import com.caldato.ir.proto.ListMyPlaylistsResponse
import com.caldato.ir.proto.ListMySmartPlaylistsResponse
import com.caldato.ir.proto.Play
import com.caldato.ir.proto.Playlist
import com.caldato.ir.proto.PlaylistDetail
import com.caldato.ir.proto.PlaylistTracksRequest
import com.caldato.ir.proto.RecordPlaysRequest
import com.caldato.ir.proto.RecordPlaysResponse
import com.caldato.ir.proto.RegisterPushTokenRequest
import com.caldato.ir.proto.RegisterPushTokenResponse
import com.caldato.ir.proto.Session
import com.caldato.ir.proto.StartBotLoginResponse
import com.caldato.ir.proto.Thumbnail
import com.caldato.ir.proto.UpdatePlaylistRequest
import com.caldato.ir.proto.UpdateTrackMetadataRequest
import com.caldato.ir.proto.User
import com.caldato.ir.proto.WaitBotLoginRequest
import com.caldato.ir.proto.decode
import com.caldato.ir.proto.encode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/**
 * Prefix for every full method name, giving names such as caldato.v1.UserService/GetMe.
 */
private const val PKG = "caldato.v1"

/** Typed wrapper over the raw transport. Values only; wire encoding stays here. */
class CaldatoApi(
    private val transport: GrpcTransport,
    private val token: () -> String?,   // current bearer token (nullable)
) {
    /**
     * The token provider is read on every call, so a changed token applies to the next request; a
     * null token sends no authorization header at all.
     */
    private fun meta(): Map<String, String> {
        val t = token()
        return if (t != null) mapOf("authorization" to "Bearer $t") else emptyMap()
    }

    /**
     * Every typed unary call passes through here: encode the request, send it with fresh metadata,
     * decode the reply bytes; transport failures propagate unchanged.
     */
    private suspend fun <Req, Res> unary(
        method: String, req: Req, reqSer: KSerializer<Req>, resSer: KSerializer<Res>,
    ): Res {
        val bytes = encode(reqSer, req)
        val resp = transport.unary(method, bytes, meta())
        return decode(resSer, resp)
    }

    // ---- Auth ----
    suspend fun startBotLogin(): StartBotLoginResponse =
        unary("$PKG.AuthService/StartBotLogin", Empty(), Empty.serializer(), StartBotLoginResponse.serializer())

    /**
     * Sends emptyMap() rather than meta(), so no bearer header goes with this call; first() keeps
     * only the first decoded Session, ends collection there, and throws NoSuchElementException if
     * the stream closes without a message.
     */
    suspend fun waitBotLogin(code: String): Session =
        transport.serverStream(
            "$PKG.AuthService/WaitBotLogin",
            encode(WaitBotLoginRequest.serializer(), WaitBotLoginRequest(code)),
            emptyMap(),
        ).map { decode(Session.serializer(), it) }.first()

    /**
     * The decoded Empty reply is discarded; the call still carries the current bearer header.
     */
    suspend fun logout() { unary("$PKG.AuthService/Logout", Empty(), Empty.serializer(), Empty.serializer()) }

    // ---- User ----
    suspend fun getMe(): User =
        unary("$PKG.UserService/GetMe", Empty(), Empty.serializer(), User.serializer())

    /**
     * Defaults ask for the first page of up to 500 files with no query filter.
     */
    suspend fun listMyAudioFiles(
        query: String = "", limit: Long = 500, pageToken: String = "",
    ): ListMyAudioFilesResponse =
        unary(
            "$PKG.UserService/ListMyAudioFiles",
            ListMyAudioFilesRequest(query = query, limit = limit, pageToken = pageToken),
            ListMyAudioFilesRequest.serializer(), ListMyAudioFilesResponse.serializer(),
        )

    /** All pages concatenated, deduplicated by id. */
    suspend fun listAllMyAudioFiles(): List<AudioFile> {
        val out = mutableListOf<AudioFile>()
        var token = ""
        // Example: pages of 500, 500 and 120 files with tokens "a", "b" and "" make three calls
        // and collect 1120 entries. A page with no files also stops the loop, even when its token
        // is not empty.
        do {
            val r = listMyAudioFiles(limit = 500, pageToken = token)
            out += r.audioFiles
            token = r.nextPageToken
        } while (token.isNotEmpty() && r.audioFiles.isNotEmpty())
        // distinctBy keeps the first occurrence of each id, so a file repeated across pages
        // appears once, in its earliest position.
        return out.distinctBy { it.id }
    }

    /** Server stream of file chunks starting at `offset`. */
    fun downloadAudio(audioId: Long, offset: Long = 0): Flow<FileChunk> =
        transport.serverStream(
            "$PKG.UserService/DownloadAudio",
            encode(DownloadAudioRequest.serializer(), DownloadAudioRequest(audioId, offset)),
            meta(),
        ).map { decode(FileChunk.serializer(), it) }

    /**
     * Codes are the numeric gRPC status values compared against GrpcException.code.
     */
    private companion object {
        // gRPC codes that rethrow instead of falling back to the byte-proxy download.
        val NO_LINK_FALLBACK = setOf(16, 5, 9, 1) // UNAUTHENTICATED, NOT_FOUND, FAILED_PRECONDITION, CANCELLED
    }

    /**
     * The signed download link, or null when none is available (the caller then
     * streams [downloadAudio]). Other gRPC failures become null so streaming can fall
     * back; codes in [NO_LINK_FALLBACK] rethrow.
     */
    suspend fun audioDownloadUrl(audioId: Long): AudioDownloadUrl? = try {
        // Only GrpcException is caught below; other exceptions escape to the caller.
        val r = unary(
            "$PKG.UserService/GetAudioDownloadUrl", GetAudioDownloadUrlRequest(audioId),
            GetAudioDownloadUrlRequest.serializer(), AudioDownloadUrl.serializer(),
        )
        // A reply whose url is empty is treated as having no link and becomes null.
        r.takeIf { it.url.isNotEmpty() }
    } catch (e: GrpcException) {
        // Example: code 5 rethrows, while a code outside the set, such as 14, yields null so the
        // caller can stream.
        if (e.code in NO_LINK_FALLBACK) throw e else null
    }

    /** Encoded download request bytes plus the current bearer token. */
    fun downloadRequest(audioId: Long, offset: Long): Pair<ByteArray, String?> =
        encode(DownloadAudioRequest.serializer(), DownloadAudioRequest(audioId, offset)) to token()

    /**
     * Thumbnail returns the decoded message as is, with no fallback.
     */
    suspend fun thumbnail(audioId: Long): Thumbnail =
        unary(
            "$PKG.UserService/GetAudioThumbnail", GetAudioThumbnailRequest(audioId),
            GetAudioThumbnailRequest.serializer(), Thumbnail.serializer(),
        )

    suspend fun updateTrackMetadata(req: UpdateTrackMetadataRequest): AudioFile =
        unary(
            "$PKG.UserService/UpdateTrackMetadata", req,
            UpdateTrackMetadataRequest.serializer(), AudioFile.serializer(),
        )

    /**
     * Only the server-reported deletedCount is returned; the rest of the reply is dropped.
     */
    suspend fun deleteMyAudioFiles(ids: List<Long>): Long =
        unary(
            "$PKG.UserService/DeleteMyAudioFiles", DeleteMyAudioFilesRequest(ids),
            DeleteMyAudioFilesRequest.serializer(), DeleteMyAudioFilesResponse.serializer(),
        ).deletedCount

    /**
     * Returns the server's accepted count, which may be smaller than plays.size.
     */
    suspend fun recordPlays(plays: List<Play>): Long =
        unary(
            "$PKG.UserService/RecordPlays", RecordPlaysRequest(plays),
            RecordPlaysRequest.serializer(), RecordPlaysResponse.serializer(),
        ).accepted

    /**
     * The token parameter shadows the bearer-token property here; meta() still reads the property,
     * so the push token is only sent inside the request body.
     */
    suspend fun registerPushToken(token: String, platform: String) {
        unary(
            "$PKG.UserService/RegisterPushToken", RegisterPushTokenRequest(token, platform),
            RegisterPushTokenRequest.serializer(), RegisterPushTokenResponse.serializer(),
        )
    }

    /**
     * The response is returned whole.
     */
    suspend fun playStats(audioIds: List<Long> = emptyList()): GetMyPlayStatsResponse =
        unary(
            "$PKG.UserService/GetMyPlayStats", GetMyPlayStatsRequest(audioIds),
            GetMyPlayStatsRequest.serializer(), GetMyPlayStatsResponse.serializer(),
        )

    /**
     * Reified type parameters resolve both serializers at compile time, usually inferred from the
     * declared return type of the caller.
     */
    private suspend inline fun <reified Req, reified Res> user(method: String, req: Req): Res =
        unary("$PKG.UserService/$method", req, serializer<Req>(), serializer<Res>())

    /** Fetches every page from [page], concatenated and deduplicated by id. */
    private suspend fun allPages(page: suspend (String) -> ListMyAudioFilesResponse): List<AudioFile> {
        // Same stop rule and id deduplication as listAllMyAudioFiles, but the caller supplies how
        // each page is fetched.
        val out = mutableListOf<AudioFile>()
        var token = ""
        do {
            val p = page(token)
            out += p.audioFiles
            token = p.nextPageToken
        } while (token.isNotEmpty() && p.audioFiles.isNotEmpty())
        return out.distinctBy { it.id }
    }

    // ---- Library discovery + smart playlists ----
    suspend fun overview(): LibraryOverview = user("GetMyLibraryOverview", Empty())

    /**
     * sort and limit go into the request unchanged.
     */
    suspend fun artists(sort: Int = 1, query: String = "", limit: Long = 500): ListMyArtistsResponse =
        user("ListMyArtists", ListMyArtistsRequest(query = query, sort = sort, limit = limit))

    suspend fun artist(id: Long): ArtistProfile =
        user("GetMyArtist", GetMyArtistRequest(id))

    /**
     * The lambda's return type fixes Res as ListMyAudioFilesResponse, so user() decodes each page
     * as that type.
     */
    suspend fun artistTracks(id: Long): List<AudioFile> =
        allPages { token -> user("ListMyAudioFiles", ListMyAudioFilesRequest(limit = 500, artistId = id, pageToken = token)) }

    suspend fun albums(sort: Int = 4, artistId: Long = 0, limit: Long = 500): ListMyAlbumsResponse =
        user("ListMyAlbums", ListMyAlbumsRequest(artistId = artistId, sort = sort, limit = limit))

    suspend fun album(id: Long): AlbumProfile =
        user("GetMyAlbum", GetMyAlbumRequest(id))

    suspend fun smartPlaylists(): ListMySmartPlaylistsResponse =
        user("ListMySmartPlaylists", Empty())

    /**
     * GetMySmartPlaylist replies are decoded as ListMyAudioFilesResponse pages through allPages;
     * id, page size 500 and token are passed by position.
     */
    suspend fun smartPlaylist(id: String): List<AudioFile> =
        allPages { token -> user("GetMySmartPlaylist", GetMySmartPlaylistRequest(id, 500, token)) }

    suspend fun duplicates(): ListMyDuplicatesResponse =
        user("ListMyDuplicates", Empty())

    // ---- Playlists ----
    suspend fun playlists(audioId: Long = 0): List<Playlist> =
        user<ListMyPlaylistsRequest, ListMyPlaylistsResponse>(
            "ListMyPlaylists", ListMyPlaylistsRequest(audioId),
        ).playlists

    /**
     * user() takes its serializers from PlaylistDetail as the declared return type.
     */
    suspend fun playlist(id: Long): PlaylistDetail =
        user("GetMyPlaylist", GetMyPlaylistRequest(id))

    /**
     * audioIds is passed by name; an empty list is sent as is.
     */
    suspend fun createPlaylist(name: String, audioIds: List<Long> = emptyList()): Playlist =
        user("CreatePlaylist", CreatePlaylistRequest(name, audioIds = audioIds))

    suspend fun renamePlaylist(id: Long, name: String): Playlist =
        user("UpdatePlaylist", UpdatePlaylistRequest(id, name))

    /**
     * Type arguments are spelled out because the function returns Unit, so Res cannot be inferred;
     * the Empty reply is discarded.
     */
    suspend fun deletePlaylist(id: Long) {
        user<DeletePlaylistRequest, Empty>("DeletePlaylist", DeletePlaylistRequest(id))
    }

    /**
     * Add, remove and reorder all send the same PlaylistTracksRequest and differ only by method
     * name; each returns the updated Playlist.
     */
    suspend fun addToPlaylist(id: Long, audioIds: List<Long>): Playlist =
        user("AddToPlaylist", PlaylistTracksRequest(id, audioIds))

    suspend fun removeFromPlaylist(id: Long, audioIds: List<Long>): Playlist =
        user("RemoveFromPlaylist", PlaylistTracksRequest(id, audioIds))

    /**
     * audioIds carries the order to apply, in the same request shape used for adding and removing.
     */
    suspend fun reorderPlaylist(id: Long, audioIds: List<Long>): Playlist =
        user("ReorderPlaylist", PlaylistTracksRequest(id, audioIds))
}
