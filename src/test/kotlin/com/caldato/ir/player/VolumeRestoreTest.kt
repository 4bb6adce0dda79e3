package com.caldato.ir.player

import com.caldato.ir.TestApp
import com.caldato.ir.data.AppState
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Test

/** Volume and mute are saved and restored on the next start. */
class VolumeRestoreTest {
    @Test fun volumeAndMuteSurviveARestart() {
        TestApp(signIn = false).use { app ->
            app.state.player.setVolume(0.4f)
            app.state.player.toggleMute()
            // This writes the prefs that the AppState built below reads at its start.
            app.state.saveVolume()
        }
        // The next start reads the saved prefs (TestApp would clear them).
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        try {
            val s = AppState(scope).player.state.value
            assertEquals(0.4f to true, s.volume to s.muted)
        } finally {
            scope.cancel()
        }
    }
}
