/*
 * Renders the Account tab and its sub-pages from the flows on AppState. AccountScreen keeps the
 * open page in remembered state and switches between the main settings page and the Storage and
 * Data Usage pages. While a sub-page is open, a platform back gesture returns to the main page.
 * The main page collects the user, login progress, theme and Wi-Fi setting, and picks its sign-in
 * card from them; a signed-in user outranks any login state. Every action is handed back to
 * AppState, and the only outside effect this file starts itself is opening a link in the desktop
 * browser.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldato.ir.data.AppState
import com.caldato.ir.data.LoginState
import com.caldato.ir.data.ThemeMode
import com.caldato.ir.data.formatBytes
import com.caldato.ir.data.formatDate
import com.caldato.ir.ui.glass.LiquidToggle
import java.awt.Desktop
import java.net.URI

/** Account tab: the main settings page, with Storage and Data Usage as sub-pages. */
@Composable
fun AccountScreen(state: AppState, bottomPadding: Dp) {
    // The page choice lives only in this composition, so if AccountScreen leaves the composition
    // it starts again on Main.
    var page by remember { mutableStateOf(AccountPage.Main) }
    // Back is intercepted only on a sub-page, where it returns to Main; on Main the handler is
    // disabled.
    PlatformBackHandler(page != AccountPage.Main) { page = AccountPage.Main }
    when (page) {
        // The main page gets a callback that can open any page, while each sub-page only gets a
        // way back to Main.
        AccountPage.Main -> AccountMain(state, bottomPadding) { page = it }
        AccountPage.Storage -> StoragePage(state, bottomPadding) { page = AccountPage.Main }
        AccountPage.DataUsage -> DataUsagePage(state, bottomPadding) { page = AccountPage.Main }
    }
}

/** Opens [url] in the desktop's browser, where the desktop has one. */
private fun openInBrowser(url: String) {
    // runCatching swallows any failure, such as a malformed URL from URI or an error from browse,
    // so a failed open does nothing instead of throwing into the caller.
    runCatching {
        // Without desktop support or the BROWSE action nothing happens; the waiting card still
        // shows the link as selectable text.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        }
    }
}

/** A scrolling page under a glass header, padded for the header and the bottom controls. */
@Composable
internal fun AccountScaffold(
    header: @Composable () -> Unit,
    bottomPadding: Dp,
    content: @Composable () -> Unit,
) {
    // The header's measured height becomes the column's top padding, which sits inside the scroll,
    // so content starts below the glass header and can scroll up under it.
    GlassHeaderScaffold(header = { header() }) { headerHeight ->
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(top = headerHeight, bottom = bottomPadding),
        ) { content() }
    }
}

/**
 * The settings page, in order: sign-in card, theme chips, optional download setting, links to the
 * data sub-pages, then platform settings; [open] sets AccountScreen's page.
 */
@Composable
private fun AccountMain(state: AppState, bottomPadding: Dp, open: (AccountPage) -> Unit) {
    val c = Theme.colors
    // Each collected flow recomposes this page when it changes, so the sign-in card follows login
    // progress without any polling here.
    val user by state.user.collectAsState()
    val login by state.login.collectAsState()
    val themeMode by state.themeMode.collectAsState()
    val wifiOnly by state.wifiOnly.collectAsState()

    AccountScaffold(header = { HeaderTitle(AccountPage.Main.title) }, bottomPadding = bottomPadding) {
        SectionHeader("Telegram")
        Card {
            // Copied into locals because delegated properties can't be smart-cast; the when below
            // needs the casts to read deepLink, expiresAt and message.
            val u = user
            val l = login
            // Order matters: a present user wins, then Starting and Waiting; every other login
            // state, Failed included, falls to the sign-in prompt.
            when {
                u != null -> {
                    // Example: first name "Ana" and an empty last name join to "Ana " and trim to
                    // "Ana"; if both are empty the blank result falls back to the username.
                    val name = listOf(u.firstName, u.lastName).joinToString(" ").trim()
                        .ifBlank { u.username }
                    Text("Signed in", color = c.secondary, fontSize = 13.sp)
                    Text(name, color = c.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(12.dp))
                    AccentButton("Sign Out", onClick = { state.logout() })
                }
                l is LoginState.Starting -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
                    Text("Starting sign-in…", color = c.text, modifier = Modifier.padding(start = 10.dp))
                }
                l is LoginState.Waiting -> {
                    Text("Open this link and confirm the sign-in with the bot:", color = c.text, fontSize = 14.sp)
                    // Selectable so the link can still be copied where the browser doesn't open.
                    SelectionContainer { Text(l.deepLink, color = accent, fontSize = 14.sp) }
                    Text("The link expires at ${formatDate(l.expiresAt)}.", color = c.secondary, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        AccentButton("Open Link", onClick = { openInBrowser(l.deepLink) })
                        TextAction("Cancel") { state.cancelLogin() }
                    }
                }
                else -> {
                    // A failed attempt shows its message above the usual prompt, so the same
                    // button starts a retry.
                    if (l is LoginState.Failed) Text(l.message, color = accent, fontSize = 13.sp)
                    Text(
                        "Sign in with Telegram to see every song you've sent to the Caldato bot.",
                        color = c.secondary, fontSize = 14.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // openInBrowser is passed to startLogin as the function it opens links with.
                    AccentButton("Sign in with Telegram", icon = Icons.telegram, onClick = { state.startLogin(::openInBrowser) })
                }
            }
        }

        SectionHeader("Theme")
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per ThemeMode entry, labelled with the enum name; only the chip equal to
            // the collected mode is selected, and tapping one sets that mode.
            ThemeMode.entries.forEach { mode -> Chip(mode.name, themeMode == mode) { state.setThemeMode(mode) } }
        }

        // Only offered where the platform can tell Wi-Fi from mobile data.
        if (state.canTellNetwork) {
            SectionHeader("Downloads")
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Download on Wi-Fi only", color = c.text, modifier = Modifier.weight(1f))
                    // selected is a lambda so the toggle reads wifiOnly when it needs it, and each
                    // change goes straight to state.setWifiOnly.
                    LiquidToggle(selected = { wifiOnly }, onSelect = state::setWifiOnly)
                }
            }
        }

        SectionHeader("Data")
        Card {
            // Both rows only call open, which switches the page in AccountScreen.
            AccountRow(AccountPage.Storage.title) { open(AccountPage.Storage) }
            HorizontalDivider(color = c.separator, thickness = 0.5.dp)
            AccountRow(AccountPage.DataUsage.title) { open(AccountPage.DataUsage) }
        }

        // Platform-specific settings come last and get the whole AppState.
        PlatformSettings(state)
    }
}

@Composable
private fun AccountRow(label: String, onClick: () -> Unit) {
    // clickable comes before the padding, so the touch area includes the vertical padding and
    // spans the whole width.
    Text(
        label,
        color = Theme.colors.text,
        fontSize = 16.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
    )
}

/** A label with its byte figure at the end of the row. */
@Composable
internal fun BytesRow(label: String, bytes: Long, modifier: Modifier = Modifier) {
    val c = Theme.colors
    // The label's weight takes all the free width and pushes the formatted size to the end of the
    // row.
    Row(modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = c.text, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(formatBytes(bytes), color = c.secondary, fontSize = 14.sp)
    }
}
