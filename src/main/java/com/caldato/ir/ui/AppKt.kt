package com.caldato.ir.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.kyant.backdrop.Backdrop
import com.caldato.ir.data.ThemeMode
import com.caldato.ir.ui.glass.LiquidBottomTab
import com.caldato.ir.ui.glass.LiquidBottomTabs

@Composable
fun App() {
    // Remembered so recomposition keeps the same holder state instead of re-reading it.
    val state = remember { AppHolder.state }
    val modePref by state.themeMode.collectAsState()
    val systemDark = isSystemInDarkTheme()
    // An explicit Light or Dark preference overrides the system setting; only System follows it.
    val dark = when (modePref) {
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
        ThemeMode.System -> systemDark
    }
    CaldatoTheme(darkTheme = dark) {
        AppContent(state)
    }
}

@Composable
private fun TabBar(backdrop: Backdrop, selected: Tab, onSelect: (Tab) -> Unit) {
    // Read but unused in this body.
    val c = Theme.colors
    // The indicator's target index, read through a State so the remembered
    // lambda always sees the latest selection.
    val currentSelected = rememberUpdatedState(selected)
    val selectedIndex = remember { { currentSelected.value.ordinal } }
    // Remembered per onSelect, so a new callback builds a new lambda; index comes from Tab.entries
    // order, so it must stay within 0 until tabCount.
    val onSelectIndex = remember(onSelect) {
        { index: Int -> onSelect(Tab.entries[index]) }
    }
    LiquidBottomTabs(
        selectedIndex = selectedIndex,
        onSelected = onSelectIndex,
        backdrop = backdrop,
        tabCount = Tab.entries.size,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Tab order here must match Tab.entries ordinals, since the indicator position and index
        // callbacks rely on ordinal.
        Tab.entries.forEach { entry ->
            LiquidBottomTab(onClick = { onSelect(entry) }) {
                Icon(
                    imageVector = entry.icon,
                    contentDescription = entry.label,
                    modifier = Modifier.size(22.dp),
                )
                Spacer(Modifier.height(2.dp))
                Text(entry.label, fontSize = 10.sp)
            }
        }
    }
}
