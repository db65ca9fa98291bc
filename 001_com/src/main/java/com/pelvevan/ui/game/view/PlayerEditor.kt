package com.pelvevan.ui.game.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.ui.game.UiGameSnapshot
import com.pelvevan.ui.game.view.utils.AlmerexButton
import com.pelvevan.ui.markings.PlayerMarkingsStore
import com.pelvevan.ui.markings.markingOf
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow

/**
 * Edits a player in the game over the screen: his skills (added to or taken from those of his
 * position's) and his marking on the pitch, saved when the Markings tab is left or the card closes.
 */
@Composable
fun PlayerEditorCard(player: Player, rules: Rules, snapshots: Flow<UiGameSnapshot>, onClose: () -> Unit) {
    val tabs = listOf("Skills", "Markings")
    var page by remember { mutableIntStateOf(0) }
    val updateTrigger = remember { mutableStateOf(0) }
    // The coach's own marking for the player, null until it is edited.
    var marking by remember { mutableStateOf<String?>(null) }
    val latestSaveMarking = rememberUpdatedState<() -> Unit> {
        val settings = PlayerMarkingsStore.current
        marking?.let { PlayerMarkingsStore.save(settings.copy(playerOverrides = settings.playerOverrides + (player.id to it))) }
    }
    LaunchedEffect(snapshots) { snapshots.collect(PlayerEditorCardUpdateCollector(updateTrigger)) }
    LaunchedEffect(Unit) { snapshotFlow { page }.collect(PlayerEditorPageCollector(Ref.IntRef(), tabs, latestSaveMarking)) }
    DisposableEffect(Unit) { SaveMarkingDisposable(latestSaveMarking) }
    val text = AlmerexTheme.contentTextColor
    Box(Modifier.fillMaxSize().background(AlmerexTheme.black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
        Column(Modifier.width(640.dp).background(AlmerexTheme.rulebookPaper).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("#${player.number.value} ${player.name} (${player.position.title})", color = text, fontSize = 24.sp, fontFamily = AlmerexTheme.fontFamily())
            PrimaryTabRow(
                selectedTabIndex = page,
                indicator = `ComposableSingletons$PlayerEditorCardKt`.`lambda$-1677228386`,
                divider = `ComposableSingletons$PlayerEditorCardKt`.`lambda$904602921`,
            ) {
                tabs.forEachIndexed { index, title ->
                    Tab(page == index, onClick = { page = index }, text = { Text(title.uppercase(), color = if (page == index) AlmerexTheme.rulebookRed else text) })
                }
            }
            playerEditorCardTrigger(updateTrigger)
            when (tabs[page]) {
                "Skills" -> {
                    Text("Skills (click an added one to take it away):", color = text)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        player.skills.toList().forEach { skill ->
                            val added = skill.skillId !in player.position.skills
                            SkillChip(skill.name, if (added) AlmerexTheme.homeTeamColor else AlmerexTheme.rulebookDisabled) {
                                if (added) {
                                    player.skills.remove(skill)
                                    setPlayerEditorCardTrigger(updateTrigger, playerEditorCardTrigger(updateTrigger) + 1)
                                }
                            }
                        }
                    }
                    Text("Add a skill:", color = text)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        SkillType.entries.filter { type -> type != SkillType.LONER && player.skills.none { it.type == type } }.forEach { type ->
                            SkillChip(type.description, AlmerexTheme.rulebookPaperMediumDark, text) {
                                player.skills.add(rules.skillSettings.createSkill(player, type.id()))
                                setPlayerEditorCardTrigger(updateTrigger, playerEditorCardTrigger(updateTrigger) + 1)
                            }
                        }
                    }
                }
                else -> {
                    OutlinedTextField(marking ?: PlayerMarkingsStore.current.markingOf(player), { marking = it }, Modifier.fillMaxWidth(), label = { Text("Marking on the pitch") }, singleLine = true)
                    Text("Empty, the pitch shows no marking; the markings of his skills would be: " +
                        PlayerMarkingsStore.current.copy(playerOverrides = emptyMap()).markingOf(player), color = text, fontSize = 13.sp)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { AlmerexButton("Close", onClick = { playerEditorSaveMarking(latestSaveMarking)(); onClose() }) }
        }
    }
}

@Composable
private fun SkillChip(name: String, background: androidx.compose.ui.graphics.Color, color: androidx.compose.ui.graphics.Color = AlmerexTheme.white, onClick: () -> Unit) {
    Text(name, Modifier.background(background).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp), color = color)
}

// The editor's state helpers: the save of the marking being edited and the counter that
// recomposes the card when the game changes.

internal fun playerEditorSaveMarking(state: State<() -> Unit>): () -> Unit = state.value

internal fun playerEditorCardTrigger(state: MutableState<Int>): Int = state.value

internal fun setPlayerEditorCardTrigger(state: MutableState<Int>, value: Int) {
    state.value = value
}
