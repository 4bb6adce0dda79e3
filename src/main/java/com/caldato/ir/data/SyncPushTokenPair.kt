package com.caldato.ir.data

/** Combines the session and the push token into one pair. */
internal fun syncPushTokenPair(session: String?, push: String?): Pair<String?, String?> =
    session to push
