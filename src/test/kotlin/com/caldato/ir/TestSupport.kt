package com.caldato.ir

import com.caldato.ir.data.AppState
import com.caldato.ir.data.desktopDataDir
import com.caldato.ir.stubs.server.StubServer
import java.io.File
import java.net.URL
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** One replacement server for the whole test run, on a free loopback port. */
object Stub {
    /**
     * Port 0 asks for a free port. The object is created once, on first use, and shared by every
     * test in the JVM.
     */
    val server = StubServer(0, File("stubs/music"))
    val url = "http://127.0.0.1:${server.start()}"
}

/** Waits until the flow's value meets [cond]; fails the test after [timeoutMs]. */
fun <T> StateFlow<T>.await(timeoutMs: Long = 15_000, cond: (T) -> Boolean): T =
    runBlocking { withTimeout(timeoutMs) { first(cond) } }

/**
 * A fresh app as on a first start (empty prefs and data folder), against the replacement server;
 * signed in through the server's sign-in link when [signIn]. Call [close] when done.
 */
class TestApp(signIn: Boolean = true) : AutoCloseable {
    /**
     * SupervisorJob keeps one failing child from cancelling the rest of the app's work.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val state: AppState

    init {
        // Set before AppState is built, so the app is made against the replacement server.
        System.setProperty("caldato.api", Stub.url)
        // Clears what earlier tests stored, so every app starts as on a first run.
        Preferences.userRoot().node("ir/caldato/app").clear()
        // Files only: the shared services made their folders once for the whole JVM.
        desktopDataDir.walkBottomUp().filter { it.isFile }.forEach { it.delete() }
        state = AppState(scope)
        if (signIn) {
            // Fetching the link stands in for the user opening it. The wait below holds until the
            // sign-in has taken effect.
            state.startLogin { link -> URL(link).readBytes() }
            state.user.await { it != null }
        }
    }

    override fun close() {
        // Playback is paused before the scope that runs the app is cancelled.
        state.player.pause()
        scope.cancel()
    }
}
