package com.caldato.ir.data

/** One group of metered usage: [bytes] is its total, [parts] the labelled amounts it is made of. */
data class UsageGroup(
    val key: String,
    val label: String,
    val bytes: Long,
    val parts: List<Pair<String, Long>>,
)
