/*
 * Shows the generated settings menu as one flat scrolling list. The section tree is flattened
 * depth-first into item and depth pairs, and each pair is drawn as a heading or a switch. A switch
 * takes its value from the settings manager's flow for the item's id and writes changes back
 * through the same manager, with no local copy. The shown state therefore follows whatever the
 * manager emits, including after the reset button.
 */
package com.pelvevan.ui.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.almerex.generated.MenuItem
import com.almerex.generated.MenuSection
import com.almerex.generated.ToggleItem
import com.almerex.generated.gameSettingsMenu
import com.almerex.generated.resetSettings
import com.pelvevan.ui.SETTINGS_MANAGER
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.view.utils.AlmerexButton
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.components.SimpleSwitch

/**
 * The toggles of [gameSettingsMenu], each stored under its id as soon as it is switched, and a
 * reset to the defaults.
 */
class SettingsScreen(private val menuViewModel: MenuViewModel) : Screen {
    @Composable
    override fun Content() {
        MenuScreenWithTitle(menuViewModel, "Settings", pageImage = {}) {
            // The list takes weight 1 of the fixed-width column, so the reset row below it stays
            // visible while the list scrolls.
            Column(Modifier.fillMaxHeight().width(720.dp).padding(vertical = 16.dp)) {
                LazyColumn(Modifier.weight(1f)) {
                    // Top-level sections start at depth 0, and each pair is destructured into the
                    // item and its depth.
                    items(gameSettingsMenu.sections.flatMap { rows(it, 0) }) { (item, depth) -> SettingsRow(item, depth) }
                }
                Row(Modifier.padding(top = 16.dp).align(Alignment.End), horizontalArrangement = Arrangement.End) {
                    AlmerexButton("Reset settings", onClick = { resetSettings(SETTINGS_MANAGER) })
                }
            }
        }
    }

    /**
     * Pre-order: a section comes before its children, one level deeper. For example, section A
     * holding toggle x and section B with toggle y gives (A,0), (x,1), (B,1), (y,2). The when has
     * no else, so it compiles only while these two types cover MenuItem.
     */
    private fun rows(item: MenuItem, depth: Int): List<Pair<MenuItem, Int>> = when (item) {
        is MenuSection -> listOf(item to depth) + item.items.flatMap { rows(it, depth + 1) }
        is ToggleItem -> listOf(item to depth)
    }
}

@Composable
private fun SettingsRow(item: MenuItem, depth: Int) {
    // Only top-level headings get the red, larger style. Toggles ignore depth and are not
    // indented.
    when (item) {
        is MenuSection -> Text(
            item.label,
            modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
            color = if (depth == 0) AlmerexTheme.rulebookRed else AlmerexTheme.contentTextColor,
            fontSize = if (depth == 0) 22.sp else 18.sp,
            fontWeight = FontWeight.Bold,
        )
        is ToggleItem -> {
            // item.value is both the key's default and the value shown until the flow first emits.
            val checked by SETTINGS_MANAGER.observeBooleanKey(item.id, item.value).collectAsState(item.value)
            // A switch is written to the manager at once, and its new state appears when the
            // observed flow emits it.
            SimpleSwitch(
                label = item.label,
                isSelected = checked,
                description = item.description,
                innerPadding = 4.dp,
                onSelected = { SETTINGS_MANAGER.set(item.id, it) },
            )
        }
    }
}
