package com.caldato.ir.ui

/** Column tracks can be sorted by, with the direction used when first selected. */
enum class SortColumn(val label: String, val descendingFirst: Boolean) {
    Title("Title", false),
    Artist("Artist", false),
    Album("Album", false),
    /**
     * Only Added starts descending, so a first click shows newest tracks first.
     */
    Added("Added", true),
    Time("Time", false),
}
