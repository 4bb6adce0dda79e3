package com.caldato.ir.data

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// PlayQueueStore over a JSON file; the writer tolerates a missing dir.
class FilePlayQueueStore(private val file: File) : PlayQueueStore {

    override suspend fun load(): List<PendingPlay> = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext emptyList()
        // An unreadable or malformed file loads as an empty queue instead of throwing.
        runCatching {
            playQueueJson.decodeFromString(playQueueSerializer, file.readText())
        }.getOrDefault(emptyList())
    }

    override suspend fun save(plays: List<PendingPlay>) = withContext(Dispatchers.IO) {
        file.parentFile?.mkdirs()
        if (plays.isEmpty()) {
            // An empty queue is stored as no file at all.
            file.delete()
            return@withContext
        }
        // Writing to a sibling temp file first keeps a half-written queue from replacing the saved
        // one.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(playQueueJson.encodeToString(playQueueSerializer, plays))
        // If renaming over the existing file fails, the old file is removed and the rename tried
        // once more.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

}
