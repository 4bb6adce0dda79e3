package com.caldato.ir.data

import com.caldato.ir.grpc.CaldatoApi
import com.caldato.ir.proto.AudioDownloadUrl
import com.caldato.ir.proto.AudioFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * [OfflineStore] over local storage. Audio files live in
 * `audioDir/<id>.<ext>`; the index is one JSON file rewritten through a
 * temporary file and a rename, behind a mutex so concurrent downloads can't
 * interleave their updates.
 *
 * Interrupted downloads write `<id>.part` and resume from its byte length -
 * on a link fetch with an HTTP Range request, on a gRPC stream by asking the
 * server for that offset and appending.
 */
class FileOfflineStore(
    root: File,
    audioDir: File = File(root, "audio")
) : OfflineStore {

    private val audioDir = audioDir.apply { mkdirs() }
    private val artDir = File(root, "artwork").apply { mkdirs() }
    private val indexFile = File(root, "downloads.json")
    private val lock = Mutex()
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(DownloadedAudio.serializer())

    private val http = okhttp3.OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * A missing or unparsable index reads as an empty list.
     */
    private fun readIndex(): List<DownloadedAudio> =
        runCatching { json.decodeFromString(ser, indexFile.readText()) }
            .getOrDefault(emptyList())
            // An entry whose file vanished is dead weight - drop it rather
            // than offer a download that can't play.
            .filter { fileFor(it)?.exists() == true }

    private fun writeIndex(items: List<DownloadedAudio>) {
        val tmp = File(indexFile.parentFile, indexFile.name + ".tmp")
        tmp.writeText(json.encodeToString(ser, items))
        // On platforms where rename won't replace an existing file, the old index is deleted
        // first. A crash between the two steps leaves no index, which reads as empty.
        if (!tmp.renameTo(indexFile)) {
            indexFile.delete()
            tmp.renameTo(indexFile)
        }
    }

    /**
     * The `.part` file shares the id as its name, so it is excluded to avoid treating an
     * unfinished download as playable.
     */
    private fun fileFor(d: DownloadedAudio): File? =
        audioDir.listFiles { f ->
            f.nameWithoutExtension == d.audioId.toString() && f.extension != "part"
        }?.firstOrNull()

    override suspend fun list(): List<DownloadedAudio> = withContext(Dispatchers.IO) {
        lock.withLock { readIndex() }
    }

    override suspend fun download(
        api: CaldatoApi,
        audio: AudioFile,
        onNetworkBytes: (Long) -> Unit,
        onProgress: (receivedBytes: Long, totalBytes: Long) -> Unit
    ): DownloadedAudio = withContext(Dispatchers.IO) {
        val part = File(audioDir, "${audio.id}.part")

        // Prefer a direct fetch when the server hands out a download link.
        // No link, or an IOException while fetching it, falls back to the
        // resumable gRPC stream below.
        val link = api.audioDownloadUrl(audio.id)
        val (mime, name) =
            (link?.let {
                try {
                    // A failed link fetch leaves its bytes in `.part`, and the gRPC fallback
                    // resumes from that length, asking the server for the same offset.
                    fetchLink(it, part, onNetworkBytes, onProgress); it.mimeType to it.fileName
                } catch (e: IOException) {
                    null
                }
            } ?: streamGrpc(api, audio, part, onNetworkBytes, onProgress))

        // The extension comes from the final mime type and name, so a replaced download may carry
        // a different extension than before; readIndex and playableUri match on the id only.
        val dest = File(audioDir, "${audio.id}.${audioExtension(mime, name)}")
        // renameTo can fail, for example across filesystems, so copy then delete.
        if (!part.renameTo(dest)) {
            part.copyTo(dest, overwrite = true)
            part.delete()
        }

        val entry = downloadedAudioOf(audio, System.currentTimeMillis() / 1000).copy(
            mimeType = mime, fileName = name, fileSize = dest.length()
        )
        // The index is re-read under the lock so an entry written by a concurrent download is not
        // lost. Any older entry for the same id is replaced.
        lock.withLock {
            writeIndex(readIndex().filter { it.audioId != audio.id } + entry)
        }
        entry
    }

    /**
     * Download [link] with a plain HTTP GET, resuming a partial `.part` via a
     * Range request.
     */
    private suspend fun fetchLink(
        link: AudioDownloadUrl,
        part: File,
        onNetworkBytes: (Long) -> Unit,
        onProgress: (receivedBytes: Long, totalBytes: Long) -> Unit
    ) {
        var resumeAt = if (part.exists()) part.length() else 0L
        // A link size of 0 or less means unknown, so the range 1..resumeAt is empty and a partial
        // is kept; a resumeAt of 0 also gives an empty range.
        if (link.size in 1..resumeAt) {
            // The partial is at least as large as the object (a stale or
            // corrupt `.part`): a Range from there would 416. Start clean.
            resumeAt = truncate(part, 0)
        }
        val request = Request.Builder().url(link.url).apply {
            if (resumeAt > 0) header("Range", "bytes=$resumeAt-")
        }.build()
        val call = http.newCall(request)
        // Cancelling the coroutine aborts the blocking read below; the catch
        // then rethrows the cancellation instead of reporting an IOException.
        val job = currentCoroutineContext().job
        // The handle must be disposed in finally, or a completed download would leave a handler on
        // the job that cancels a finished call.
        val handle = job.invokeOnCompletion { call.cancel() }
        try {
            call.execute().use { resp ->
                when (resp.code) {
                    206 -> Unit
                    // A 200 reply ignored the Range header and sends the whole object, so
                    // appending it to the partial would duplicate bytes; the partial is cut to
                    // zero and the stream below opens in overwrite mode.
                    200 -> if (resumeAt > 0) resumeAt = truncate(part, 0)
                    else -> throw IOException("download link: HTTP ${resp.code}")
                }
                val body = resp.body
                // The object size from the link, falling back to the body's
                // length plus the resume offset.
                val total = link.size.takeIf { it > 0 }
                    ?: body.contentLength().takeIf { it >= 0 }?.let { it + resumeAt }
                    ?: 0L
                var offset = resumeAt
                FileOutputStream(part, resumeAt > 0).use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            job.ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            onNetworkBytes(n.toLong())
                            offset += n
                            onProgress(offset, total)
                        }
                    }
                }
                // A dropped connection mid-body truncates the stream without
                // raising; a short read would then rename a corrupt file into
                // place. Fail loudly so the next attempt resumes from `.part`.
                if (total > 0 && offset != total) {
                    throw IOException("download link: got $offset of $total bytes")
                }
            }
        } catch (e: IOException) {
            // When the IOException came from call.cancel(), this throws CancellationException
            // instead, so callers see a cancel rather than a network failure.
            job.ensureActive()
            throw e
        } finally {
            handle.dispose()
        }
    }

    /** Truncate [part] to [size] bytes (drop an unusable partial); return [size]. */
    internal fun truncate(part: File, size: Long): Long {
        java.io.RandomAccessFile(part, "rw").use { it.setLength(size) }
        // The size is returned so callers can reset their offset in the same step.
        return size
    }

    /**
     * The resumable gRPC fallback: open a server stream at the byte already on
     * disk and append into `.part`.
     */
    private suspend fun streamGrpc(
        api: CaldatoApi,
        audio: AudioFile,
        part: File,
        onNetworkBytes: (Long) -> Unit,
        onProgress: (receivedBytes: Long, totalBytes: Long) -> Unit
    ): Pair<String, String> {
        val offset = Ref.LongRef().apply { element = if (part.exists()) part.length() else 0L }
        val total = Ref.LongRef().apply { element = audio.fileSize }
        val mime = Ref.ObjectRef<String>().apply { element = audio.mimeType }
        val name = Ref.ObjectRef<String>().apply { element = audio.fileName }
        val out = Ref.ObjectRef<FileOutputStream?>()
        try {
            // ChunkCollector appends each chunk at the server's offset, taking the header's
            // size, mime type and name; it realigns the part when the server resumes elsewhere.
            api.downloadAudio(audio.id, offset.element)
                .collect(ChunkCollector(out, this, total, mime, name, onNetworkBytes, offset, onProgress, part))
        } finally {
            // On a failed collect the `.part` on disk stays a resume point.
            out.element?.close()
        }

        return mime.element to name.element
    }

    override suspend fun delete(audioId: Long) = withContext(Dispatchers.IO) {
        lock.withLock {
            // This also removes an in-flight `.part` for the id.
            audioDir.listFiles { f ->
                f.nameWithoutExtension == audioId.toString()
            }?.forEach { it.delete() }
            writeIndex(readIndex().filter { it.audioId != audioId })
        }
        Unit
    }

    override suspend fun playableUri(audioId: Long): String? = withContext(Dispatchers.IO) {
        audioDir.listFiles { f ->
            f.nameWithoutExtension == audioId.toString() && f.extension != "part"
        }?.firstOrNull()?.absolutePath
    }

    override suspend fun loadArtwork(audioId: Long): ByteArray? = withContext(Dispatchers.IO) {
        File(artDir, "$audioId.img").takeIf { it.exists() }?.readBytes()
    }

    override suspend fun saveArtwork(audioId: Long, bytes: ByteArray) {
        withContext(Dispatchers.IO) { File(artDir, "$audioId.img").writeBytes(bytes) }
    }

    override suspend fun usedBytes(): Long = withContext(Dispatchers.IO) {
        audioDir.listFiles()?.sumOf { it.length() } ?: 0L
    }

    override suspend fun artworkBytes(): Long = withContext(Dispatchers.IO) {
        artDir.listFiles()?.sumOf { it.length() } ?: 0L
    }

    override suspend fun clearArtwork() { withContext(Dispatchers.IO) {
        artDir.listFiles()?.forEach { it.delete() }
    } }

    /** In-flight `.part` files; one left behind by an error or cancel
     *  persists until cleared. */
    private fun partFiles(): List<File> =
        audioDir.listFiles { f -> f.extension == "part" }?.toList().orEmpty()

    override suspend fun partialBytes(): Long = withContext(Dispatchers.IO) {
        partFiles().sumOf { it.length() }
    }

    override suspend fun clearPartial(keep: Set<Long>) { withContext(Dispatchers.IO) {
        partFiles()
            // A `.part` is named `<audioId>.part`; only drop ones not in [keep].
            .filter { it.nameWithoutExtension.toLongOrNull() !in keep }
            .forEach { it.delete() }
    } }

    override suspend fun freeBytes(): Long? = withContext(Dispatchers.IO) {
        // A reported space of 0 is treated as unknown and gives null.
        audioDir.usableSpace.takeIf { it > 0 }
    }

    internal companion object {
        /** Bytes counted per gRPC chunk on top of its payload. */
        const val CHUNK_OVERHEAD = 16L
    }
}
