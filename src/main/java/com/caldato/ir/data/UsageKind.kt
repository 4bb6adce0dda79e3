package com.caldato.ir.data

/** What metered usage was spent on. */
enum class UsageKind(val label: String) {
    Songs("Songs"),
    Artwork("Cover art"),
    Library("Library sync"),
    Browse("Browse"),
    Plays("Play history"),
    /**
     * Catch-all for usage not covered above, including sign-in.
     */
    Other("Sign-in & other"),
}
