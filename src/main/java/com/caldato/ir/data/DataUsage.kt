package com.caldato.ir.data

/** "YYYY-MM" from an epoch-seconds timestamp — the month the usage bucket groups by. */
fun monthOf(epochSeconds: Long): String = formatDate(epochSeconds).take(7)

/** "Month YYYY" from a "YYYY-MM" bucket key. */
fun monthLabel(month: String): String {
    val year = month.substringBefore('-')
    // A key with no dash or a non-numeric month gives "Unknown date".
    val monthNumber = month.substringAfter('-', "").toIntOrNull() ?: return "Unknown date"
    val names = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December",
    )
    // An out-of-range month number falls back to the raw key, so "2024-13" gives "2024-13 2024".
    return "${names.getOrElse(monthNumber - 1) { month }} $year"
}

/**
 * What a request path is for, so the activity view can group it by purpose rather than by endpoint.
 * Derived from the method name the path ends in (`pkg.Service/Method`).
 *
 * Download and thumbnail requests belong to no bucket and give null.
 */
fun usageKindOf(path: String): UsageKind? {
    val method = path.substringAfterLast('/')
    return when {
        method == "DownloadAudio" -> null
        method == "GetAudioThumbnail" -> null
        method == "ListMyAudioFiles" || method == "GetMe" -> UsageKind.Library
        method == "RecordPlays" || method == "GetMyPlayStats" -> UsageKind.Plays
        // Order matters: the exact Library and Plays methods must be tested before these prefixes
        // catch them.
        method.startsWith("GetMy") || method.startsWith("ListMy") -> UsageKind.Browse
        else -> UsageKind.Other
    }
}
