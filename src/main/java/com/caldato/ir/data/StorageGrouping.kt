package com.caldato.ir.data

/** The grouping modes for storage items. */
enum class StorageGrouping(val label: String) {
    /**
     * The label is the text shown for each grouping mode.
     */
    DownloadMonth("Month downloaded"),
    AddedMonth("Month added"),
    Artist("Artist"),
    Format("Format"),
}
