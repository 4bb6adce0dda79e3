package com.caldato.ir.data

import com.caldato.ir.proto.FileChunk

import java.io.File
import java.io.FileOutputStream

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

// Collector for one part's chunk stream. Appends each chunk at the part's
// offset and reports progress; reuses one open stream for the whole part.
internal class ChunkCollector(private val out: Ref.ObjectRef<FileOutputStream?>, private val store: FileOfflineStore, private val total: Ref.LongRef, private val mime: Ref.ObjectRef<String>, private val name: Ref.ObjectRef<String>, private val onNetworkBytes: (Long) -> Unit, private val offset: Ref.LongRef, private val onProgress: (Long, Long) -> Unit, private val part: File) : FlowCollector<FileChunk> {

    override suspend fun emit(chunk: FileChunk) {
        val sink = out.element ?: run {
            // First chunk: align the part file with the offset the server resumed from.
            if (chunk.offset != offset.element) {
                // The part is cut to the server's offset, and the offset then follows whatever
                // length the store reports back.
                offset.element = store.truncate(part, chunk.offset)
            }
            // Append when the part already holds bytes; an offset of zero starts the file over.
            FileOutputStream(part, offset.element > 0L).also { out.element = it }
        }
        // A zero or missing size never overwrites a total already known.
        if (chunk.totalSize > 0L) {
            total.element = chunk.totalSize
        }
        if (chunk.mimeType.isNotEmpty()) {
            mime.element = chunk.mimeType
        }
        if (chunk.fileName.isNotEmpty()) {
            name.element = chunk.fileName
        }
        sink.write(chunk.data)
        // Network accounting adds 16 bytes per chunk on top of the payload, so 1000 data bytes
        // count as 1016.
        onNetworkBytes(chunk.data.size + FileOfflineStore.CHUNK_OVERHEAD)
        offset.element += chunk.data.size
        onProgress(offset.element, total.element)
    }
}
