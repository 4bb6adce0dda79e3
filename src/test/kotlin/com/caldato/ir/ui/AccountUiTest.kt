package com.caldato.ir.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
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
     * Job 17: the theme chosen on the Account page and Wi-Fi-only are kept across a restart; the
     * Wi-Fi switch is not offered on desktop. Also: Sign in shows the bot link.
     */
    @Test
    fun settingsKeptAcrossRestartAndSignInShowsLink() = TestApp(signIn = false).use { app ->
        runComposeUiTest {
            setContent { CaldatoTheme(dark = false) { AccountScreen(app.state, 0.dp) } }
            onNodeWithText("Dark").performClick()
            assertEquals(ThemeMode.Dark, app.state.themeMode.value)
            assertFalse(app.state.canTellNetwork)
            onNodeWithText("Download on Wi-Fi only").assertDoesNotExist()
            app.state.setWifiOnly(true)

            onNodeWithText("Sign in with Telegram").performClick()
            val waiting = app.state.login.await { it is LoginState.Waiting } as LoginState.Waiting
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(waiting.deepLink)).fetchSemanticsNodes().isNotEmpty() }
            app.state.cancelLogin()
        }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        try {
            val restarted = AppState(scope)
            assertEquals(ThemeMode.Dark, restarted.themeMode.value)
            assertTrue(restarted.wifiOnly.value)
        } finally {
            scope.cancel()
        }
    }
}
