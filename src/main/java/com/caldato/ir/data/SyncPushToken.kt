package com.caldato.ir.data

import com.caldato.ir.grpc.GrpcException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Registers the push token with the server once per session/token combination,
 * retrying up to five times with a growing delay.
 */
internal suspend fun AppState.syncPushToken(pair: Pair<String?, String?>) {
    val (session, push) = pair
    if (session == null || push == null) return
    // Store the latest token; skip the RPC if this session/token pair was already sent.
    prefs.set(AppState.K_PUSH_TOKEN, push)
    // Hash-based key: a changed session or token gives a new key and triggers a resend.
    val sentKey = "${session.hashCode()}:${push.hashCode()}"
    if (prefs.get(AppState.K_PUSH_SENT) == sentKey) return
    repeat(5) { attempt ->
        try {
            api.registerPushToken(push, services.kind.name.lowercase())
            prefs.set(AppState.K_PUSH_SENT, sentKey)
            return
        } catch (e: CancellationException) {
            // Rethrown so cancellation isn't swallowed by the generic catch below.
            throw e
        } catch (e: GrpcException) {
            // An unauthenticated session won't succeed on retry, so stop without marking the pair
            // sent.
            if (e.isUnauthenticated) return
            // Delays double per attempt: 5 s, 10 s, 20 s, 40 s, 80 s, counting the one after the
            // fifth failure before giving up.
            delay(5_000L shl attempt)
        } catch (_: Throwable) {
            delay(5_000L shl attempt)
        }
    }
}
