package com.caldato.ir.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.caldato.ir.TestApp
import com.caldato.ir.await
import com.caldato.ir.data.AppState
import com.caldato.ir.data.LoginState
import com.caldato.ir.data.ThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class AccountUiTest {
    /**
     * Through App() as main() joins it: the theme chosen on the Account page repaints the
     * bare page background at once, in the narrow and the wide layout, and it and Wi-Fi-only are
     * kept across a restart; the Wi-Fi switch is not offered on desktop. Also: Sign in shows the
     * bot link.
     */
    @Test
    fun settingsKeptAcrossRestartAndSignInShowsLink() = TestApp(signIn = false).use {
        val state = AppHolder.state  // reads the fresh start TestApp prepared
        try {
            runComposeUiTest {
                var width by mutableStateOf(420)
                // Set by the two themes below, so the checks compare with each theme's own
                // background.
                var light = Color.Unspecified
                var dark = Color.Unspecified
                setContent {
                    CaldatoTheme(dark = false) { light = Theme.colors.background }
                    CaldatoTheme(dark = true) { dark = Theme.colors.background }
                    // The size is fixed at width × 760 dp whatever the test window is; 420 gives
                    // the narrow layout and 900 the wide one.
                    Box(Modifier.requiredSize(width.dp, 760.dp)) { App() }
                }
                // A pixel of the page itself, right of the last theme chip.
                val pageBeside = { text: String ->
                    val chip = onNodeWithText(text).fetchSemanticsNode().boundsInRoot
                    onRoot().captureToImage().toPixelMap()[chip.right.toInt() + 80, chip.center.y.toInt()]
                }
                onNode(hasText("Account") and hasClickAction()).performClick()
                onNodeWithText("Dark").performClick()
                assertEquals(ThemeMode.Dark, state.themeMode.value)
                assertEquals(dark, pageBeside("Dark"))
                // Desktop cannot tell the network type, so the switch is hidden and setWifiOnly is
                // called directly to check that the value is kept.
                assertFalse(state.canTellNetwork)
                onNodeWithText("Download on Wi-Fi only").assertDoesNotExist()
                state.setWifiOnly(true)

                onNodeWithText("Sign in with Telegram").performClick()
                val waiting = state.login.await { it is LoginState.Waiting } as LoginState.Waiting
                // The deep link has to show on screen within 5 s before the login is cancelled.
                waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(waiting.deepLink)).fetchSemanticsNodes().isNotEmpty() }
                state.cancelLogin()

                width = 900
                // In the wide layout Account is a sidebar entry with no tab role, so it is matched
                // by its click action.
                onNode(hasText("Account") and hasClickAction()).performClick()
                onNodeWithText("Light").performClick()
                // The same spot now matches the light background, with no other step between.
                assertEquals(light, pageBeside("Dark"))
            }
        } finally {
            state.scope.cancel()  // AppHolder's state lives for the JVM
        }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        try {
            // A fresh AppState on its own scope reads what this run saved.
            val restarted = AppState(scope)
            assertEquals(ThemeMode.Light, restarted.themeMode.value)
            assertTrue(restarted.wifiOnly.value)
        } finally {
            scope.cancel()
        }
    }
}
