package com.caldato.ir.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import com.caldato.ir.ui.glass.LiquidBottomTab
import com.caldato.ir.ui.glass.LiquidBottomTabs

// Glass tab bar with one tab per Tab entry, each showing its icon above its label.
@Composable
private fun TabBar(
    backdrop: Backdrop,
    selected: Tab,
    onSelect: (Tab) -> Unit
) {
    val palette = LocalPalette.current

    // Tabs map to positions by ordinal, so Tab.entries order must match the order the tabs are
    // drawn below; reordering the enum moves both together.
    LiquidBottomTabs(
        selectedTabIndex = { selected.ordinal },
        onTabSelected = { onSelect(Tab.entries[it]) },
        backdrop = backdrop,
        tabsCount = Tab.entries.size
    ) {
        // Both the tab's own click and the bar's onTabSelected report the choice, so onSelect may
        // be called by either path.
        Tab.entries.forEach { tab ->
            LiquidBottomTab(
                onClick = {
                    onSelect(tab)
                }
            ) {
                // The label doubles as the icon's content description for accessibility.
                Icon(
                    imageVector = tab.icon,
                    contentDescription = tab.label,
                    modifier = Modifier.size(26.dp),
                    tint = palette.text
                )
                Text(
                    tab.label,
                    color = palette.text,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
