package com.caldato.ir.data

/** How metered usage is grouped for display. */
enum class UsageGrouping(val label: String) {
    Month("Month"),
    Artist("Artist"),
    /**
     * The label "Type" differs from the constant name Kind.
     */
    Kind("Type"),
    Network("Network"),
}
