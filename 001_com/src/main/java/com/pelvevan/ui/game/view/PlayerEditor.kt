/*
 * A full-screen dimmed overlay that edits one Player in place. The Stats and Skills tabs write
 * straight into the player and then call edited(), which bumps updateTrigger; the card then
 * recomposes and the stats collection restarts to refill the five text states. A skill with a
 * value suspends in showSkillValueSelector until a value chip or Cancel calls the stored resumer.
 * The marking typed in the third tab stays in local state until the lambda in latestSaveMarking
 * runs, and the page collector, the disposable and the Close button all receive that same holder.
 */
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.Skill
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.ui.game.UiGameSnapshot
import com.pelvevan.ui.game.model.ModelRef
import com.pelvevan.ui.game.model.UiPlayerCard
import com.pelvevan.ui.game.model.UiSkillData
import com.pelvevan.ui.game.view.utils.AlmerexButton
import com.pelvevan.ui.markings.PlayerMarkingsStore
import com.pelvevan.ui.markings.markingOf
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Edits a player in the game over the screen: his base characteristics, his skills (added to or
 * taken from those of his position's; a skill with a value, such as Loner, asks for it) and his
 * marking on the pitch, saved when the Markings tab is left or the card closes.
 */
@Composable
fun PlayerEditorCard(player: Player, rules: Rules, snapshots: Flow<UiGameSnapshot>, onClose: () -> Unit) {
    // The when below matches on these titles, and any title other than Stats or Skills falls to
    // the marking branch, so renaming one changes which page is drawn.
    val tabs = listOf("Stats", "Skills", "Markings")
    var page by remember { mutableIntStateOf(0) }
    // A plain counter: reading it in the body makes the card recompose on each bump, and as an
    // effect key it restarts the stats collection.
    val updateTrigger = remember { mutableStateOf(0) }
    // The coach's own marking for the player, null until it is edited.
    var marking by remember { mutableStateOf<String?>(null) }
    // rememberUpdatedState keeps one holder whose value is the newest lambda, so effects started
    // once still save the latest typed marking instead of the null seen at first composition. With
    // a null marking nothing is saved; otherwise the player's id is mapped to it, and adding a
    // pair to a map replaces any earlier entry for that id.
    val latestSaveMarking = rememberUpdatedState<() -> Unit> {
        val settings = PlayerMarkingsStore.current
        marking?.let { PlayerMarkingsStore.save(settings.copy(playerOverrides = settings.playerOverrides + (player.id to it))) }
    }
    // Restarts only if a different snapshots flow is passed; the collector is given the trigger
    // state.
    LaunchedEffect(snapshots) { snapshots.collect(PlayerEditorCardUpdateCollector(updateTrigger)) }
    // Keyed on Unit, so it runs once for the card; snapshotFlow emits the page on each tab change,
    // and the collector gets a fresh IntRef, the tab titles and the save holder.
    LaunchedEffect(Unit) { snapshotFlow { page }.collect(PlayerEditorPageCollector(Ref.IntRef(), tabs, latestSaveMarking)) }
    // The disposable gets the holder rather than a lambda, so what it runs on disposal reads the
    // newest save.
    DisposableEffect(Unit) { SaveMarkingDisposable(latestSaveMarking) }
    // Five remembered strings in MA, ST, AG, PA, AV order; the labels and setters below use the
    // same indexes, and the count must stay fixed because remember calls are matched by their
    // position.
    val stats = List(5) { remember { mutableStateOf("") } }
    // Each edit bumps the trigger, so the stats are read again from the player at once.
    LaunchedEffect(snapshots, updateTrigger.value) {
        // The collector gets the five states in that same order and a fresh card wrapping the
        // player.
        snapshots.collect(StatsSelectorCollector(UiPlayerCard(ModelRef(player.id, player)), stats[0], stats[1], stats[2], stats[3], stats[4]))
    }
    val scope = rememberCoroutineScope()
    // True while a skill value is being asked: it blocks a second request and disables Close.
    var valueSelectorShown by remember { mutableStateOf(false) }
    // Set to true by showSkillValueSelector; together with selectorData it decides whether the
    // value chips are drawn.
    val selectorVisible = remember { mutableStateOf(false) }
    // Filled by showSkillValueSelector; calling it hands the chosen skill, or null, back to the
    // suspended call.
    val selectorResume = remember { mutableStateOf<((Skill<*>?) -> Unit)?>(null) }
    var selectorData by remember { mutableStateOf<Pair<String, UiSkillData>?>(null) }
    fun edited() = setPlayerEditorCardTrigger(updateTrigger, playerEditorCardTrigger(updateTrigger) + 1)
    val text = AlmerexTheme.contentTextColor
    Box(Modifier.fillMaxSize().background(AlmerexTheme.black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
        Column(Modifier.width(640.dp).background(AlmerexTheme.rulebookPaper).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("#${player.number.value} ${player.name} (${player.position.title})", color = text, fontSize = 24.sp, fontFamily = AlmerexTheme.fontFamily())
            PrimaryTabRow(
                selectedTabIndex = page,
                indicator = ComposableSingletonsPlayerEditorCardKt.tabRowIndicator,
                divider = ComposableSingletonsPlayerEditorCardKt.tabRowDivider,
            ) {
                tabs.forEachIndexed { index, title ->
                    Tab(page == index, onClick = { page = index }, text = { Text(title.uppercase(), color = if (page == index) AlmerexTheme.rulebookRed else text) })
                }
            }
            // Read here only so the card body subscribes to the trigger and is rebuilt from the
            // player after each edit.
            playerEditorCardTrigger(updateTrigger)
            when (tabs[page]) {
                "Stats" -> Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Each characteristic steps by one; a player without passing ("-") gets 6+ first.
                    val setters = listOf<(Int) -> Unit>(
                        { player.baseMove = (player.baseMove + it).coerceIn(1, 9) },
                        { player.baseStrength = (player.baseStrength + it).coerceIn(1, 8) },
                        { player.baseAgility = (player.baseAgility + it).coerceIn(1, 6) },
                        { player.basePassing = ((player.basePassing ?: 7) + it).coerceIn(1, 7).takeIf { value -> value < 7 } },
                        { player.baseArmorValue = (player.baseArmorValue + it).coerceIn(3, 11) },
                    )
                    listOf("MA", "ST", "AG", "PA", "AV").forEachIndexed { index, name ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(name, color = text)
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // For PA, a player without passing counts as 7, so minus gives 6;
                                // from 6, plus gives 7, which takeIf turns back into null. The
                                // other stats clamp, e.g. AG at 6 stays 6 on plus.
                                SkillChip("-", AlmerexTheme.rulebookPaperMediumDark, text) { setters[index](-1); edited() }
                                // Shows the collected text, not the player's field, so the number
                                // changes only after the restarted collection writes it.
                                Text(stats[index].value, color = text, fontSize = 20.sp)
                                SkillChip("+", AlmerexTheme.rulebookPaperMediumDark, text) { setters[index](1); edited() }
                            }
                        }
                    }
                }
                "Skills" -> {
                    Text("Skills (click an added one to take it away):", color = text)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        player.skills.toList().forEach { skill ->
                            val added = skill.skillId !in player.position.skills
                            SkillChip(skill.name, if (added) AlmerexTheme.homeTeamColor else AlmerexTheme.rulebookDisabled) {
                                if (added) {
                                    player.skills.remove(skill)
                                    edited()
                                }
                            }
                        }
                    }
                    Text("Add a skill:", color = text)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A type the player already has in any skill is not offered, so each type
                        // is added at most once here.
                        SkillType.entries.filter { type -> player.skills.none { it.type == type } }.forEach { type ->
                            SkillChip(type.description, AlmerexTheme.rulebookPaperMediumDark, text) {
                                // Only Loner is in VALUED_SKILLS, so every other type is created
                                // and added at once.
                                if (type in VALUED_SKILLS) {
                                    // The first callback mirrors the request into
                                    // valueSelectorShown. The second stores the title and data,
                                    // then suspends in showSkillValueSelector. The last adds the
                                    // returned skill unless it is null. The skill passed in the
                                    // data is created from the type's plain id.
                                    val action = SkillSelectorAction({ valueSelectorShown = it }, { ref, title, data ->
                                        selectorData = title to data
                                        showSkillValueSelector(selectorVisible, selectorResume)
                                    }, UiPlayerCard(ModelRef(player.id, player)), UiSkillData(rules.skillSettings.createSkill(player, type.id()))) { skill -> skill?.let { player.skills.add(it); edited() } }
                                    // One value is asked at a time.
                                    if (!valueSelectorShown) scope.launch { action() }
                                } else {
                                    // Without a value, the skill comes straight from the rule
                                    // set's factory for the type's id.
                                    player.skills.add(rules.skillSettings.createSkill(player, type.id()))
                                    edited()
                                }
                            }
                        }
                    }
                    val selector = selectorData
                    if (selectorVisible.value && selector != null) {
                        Text(selector.first, color = AlmerexTheme.rulebookRed)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            (2..6).forEach { target ->
                                SkillChip("$target+", AlmerexTheme.homeTeamColor) {
                                    // Chip "4+" builds the skill from idTarget(4) and passes it to
                                    // the stored resumer, ending the wait; with no resumer stored
                                    // the click does nothing.
                                    selectorResume.value?.invoke(rules.skillSettings.createSkill(player, selector.second.factory.type.idTarget(target)))
                                }
                            }
                            // Null ends the wait with no skill, so nothing is added.
                            SkillChip("Cancel", AlmerexTheme.rulebookDisabled) { selectorResume.value?.invoke(null) }
                        }
                    }
                }
                else -> {
                    // Shows the edit in progress, else the stored marking; typing only sets local
                    // state until a save runs.
                    OutlinedTextField(marking ?: PlayerMarkingsStore.current.markingOf(player), { marking = it }, Modifier.fillMaxWidth(), label = { Text("Marking on the pitch") }, singleLine = true)
                    Text("Empty, the pitch shows no marking; the markings of his skills would be: " +
                        PlayerMarkingsStore.current.copy(playerOverrides = emptyMap()).markingOf(player), color = text, fontSize = 13.sp)
                }
            }
            // Saves the typed marking before closing; disabled while a value is being asked.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { AlmerexButton("Close", onClick = { playerEditorSaveMarking(latestSaveMarking)(); onClose() }, enabled = !valueSelectorShown) }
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

/** The skills that take a target value, e.g. Loner (4+). */
private val VALUED_SKILLS = setOf(SkillType.LONER)

/**
 * Shows the value selector of the player editor until a value (a skill) or none is chosen.
 */
internal suspend fun showSkillValueSelector(visible: MutableState<Boolean>, resume: MutableState<((Skill<*>?) -> Unit)?>): Skill<*>? =
    suspendCancellableCoroutine { cont ->
        rememberSkillSelectorSetResume(resume, SkillOverlayResumer(cont, visible, resume))
        // Set only after the resumer is stored, so when the value chips appear their clicks
        // already find it.
        rememberSkillSelectorSetVisible(visible, true)
    }

internal fun rememberSkillSelectorSetVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun rememberSkillSelectorSetResume(state: MutableState<((Skill<*>?) -> Unit)?>, value: ((Skill<*>?) -> Unit)?) {
    state.value = value
}

internal fun statsSelectorSetBaseMove(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun statsSelectorSetBaseStrength(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun statsSelectorSetBaseAgility(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun statsSelectorSetBasePassing(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun statsSelectorSetBaseArmour(state: MutableState<String>, value: String) {
    state.value = value
}
