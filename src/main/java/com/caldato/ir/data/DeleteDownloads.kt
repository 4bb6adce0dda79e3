package com.caldato.ir.data

/**
 * Deletes each given offline download in turn, then reloads the downloaded set and
 * refreshes the storage figures.
 */
suspend fun AppState.deleteDownloads(ids: Collection<Long>) {
    // Deletes run one after another; a failure stops the loop and skips the reload and storage
    // refresh.
    for (id in ids) services.offline.delete(id)
    reloadDownloaded()
    refreshStorage()
}
