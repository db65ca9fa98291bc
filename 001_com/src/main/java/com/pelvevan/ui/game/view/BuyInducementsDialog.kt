/*
 * Builds the pre-game inducement shop. BuyInducementsScreen runs it first for the home team and
 * then for the away team, each with its own BuyInducementsViewModel. BuyInducementsDialog draws
 * one team's shop from that view model: star players, mercenary positions with an optional extra
 * skill, the rule set's simple inducements, and a row of badges for the cart. Rows share ShopRow
 * for striping, selection colour and the disabled overlay. All buying, pricing and limits are left
 * to the view model.
 */
package com.pelvevan.ui.game.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.pelvevan.engine.model.PositionId
import com.pelvevan.engine.model.SkillId
import com.pelvevan.engine.bb2025.inducements.Inducements2025
import com.pelvevan.engine.common.inducements.SimpleInducement
import com.pelvevan.engine.model.inducements.settings.InducementType
import com.pelvevan.engine.model.inducements.settings.SingleInducement
import com.pelvevan.engine.rules.common.roster.Position
import com.pelvevan.engine.serialization.AlmerexTeamFile
import com.pelvevan.ui.formatCurrency
import com.pelvevan.ui.game.dialogs.BuyInducementsViewModel
import com.pelvevan.ui.game.dialogs.GroupItemView
import com.pelvevan.ui.game.dialogs.MercenaryCartEntry
import com.pelvevan.ui.game.view.utils.AlmerexButton
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.AlmerexScreen

/**
 * The inducement shop of one team over the screen: star players, mercenaries (a position, then an
 * extra skill if wanted) and the cart; [onDone] when the coach is finished.
 */
@Composable
fun BuyInducementsDialog(
    title: String,
    vm: BuyInducementsViewModel,
    teamColor: Long,
    isHomeTeam: Boolean,
    onDone: () -> Unit,
) {
    // The position and extra skill picked for the next mercenary; null means none. Both live only
    // as long as this dialog stays in composition.
    val selectedPositionId = remember { mutableStateOf<PositionId?>(null) }
    val selectedSkill = remember { mutableStateOf<SkillId?>(null) }
    val badgesState = rememberLazyListState()
    // Reruns each time the number of cart entries changes, so every added or removed badge calls
    // scrollBadgesToLastEntry with the badge row's list state.
    LaunchedEffect(vm.cartEntries.size) { scrollBadgesToLastEntry(vm, badgesState) }
    val text = AlmerexTheme.contentTextColor
    // A half-transparent black layer covers the screen behind the centred 900 dp panel.
    Box(Modifier.fillMaxSize().background(AlmerexTheme.black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(900.dp).background(AlmerexTheme.rulebookPaper).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, color = text, fontSize = 28.sp, fontFamily = AlmerexTheme.fontFamily())
            // Budget and remaining come from the view model, so this line follows each purchase.
            Text("Budget ${formatCurrency(vm.budget)}, left ${formatCurrency(vm.remaining)}", color = text)
            Text(vm.starPlayerGroup.name, color = text, fontSize = 18.sp)
            // Typed as List<Any> for the shared item factories. Each element is cast back to
            // GroupItemView to get its key.
            val stars: List<Any> = vm.starPlayers
            LazyColumn(Modifier.fillMaxWidth().height(130.dp)) {
                val content = InducementDrawerItem(stars, vm, teamColor, isHomeTeam, vm.starPlayerGroup)
                // Keying by GroupItemView.key keeps each row's state with its star player when the
                // list changes.
                items(stars.size, ItemKeyFunction({ _, item -> (item as GroupItemView).key }, stars), ItemContentTypeFunction(stars)) { content(this, it) }
            }
            Text("Mercenaries", color = text, fontSize = 18.sp)
            val positions: List<Any> = vm.mercenaryPositions
            LazyColumn(Modifier.fillMaxWidth().height(200.dp)) {
                val content = MercenaryItem(positions, vm.mercenarySkills, vm, teamColor, isHomeTeam, selectedPositionId, selectedSkill)
                // Mercenary rows are keyed by the value of the position's id.
                items(positions.size, MercenaryItemKey({ _, item -> (item as Position).id.value }, positions), MercenaryItemContentType(positions)) { content(this, it) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Extra skill:", color = text)
                (listOf<Pair<SkillId?, String>>(null to "None") + vm.mercenarySkills).forEach { (skill, name) ->
                    val chosen = selectedSkillOf(selectedSkill) == skill
                    Text(
                        name,
                        modifier = Modifier
                            .background(if (chosen) Color(teamColor) else AlmerexTheme.rulebookPaperMediumDark)
                            .clickable { selectedSkill.value = skill }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = if (chosen) AlmerexTheme.white else text,
                    )
                }
            }
            // Null when no position is picked, or when the picked id is not among the view model's
            // positions.
            val position = vm.mercenaryPositions.firstOrNull { it.id == selectedPositionIdOf(selectedPositionId) }
            // The label, the enabled check and the click all use the same position and skill.
            // Enabled needs a non-null position that the view model canHire with the picked skill,
            // and onClick relies on that for position!!.
            AlmerexButton(
                text = position?.let { "Hire mercenary ${it.title} (${formatCurrency(vm.mercenaryPrice(it, selectedSkillOf(selectedSkill)))})" } ?: "Choose a position",
                enabled = position != null && vm.canHire(position, selectedSkillOf(selectedSkill)),
                onClick = { vm.addMercenary(position!!, selectedSkillOf(selectedSkill)) },
            )
            // The whole section is left out when the rule set offers no simple inducements.
            if (vm.simpleInducements.isNotEmpty()) {
                Text("Inducements", color = text, fontSize = 18.sp)
                val simple: List<Any?> = vm.simpleInducements
                // One value, starting at Unit, shared by every simple-inducement row through
                // ItemContentFunction. It is remembered here so it outlives the list's items.
                val lastTouched = remember { mutableStateOf<Any>(Unit) }
                LazyColumn(Modifier.fillMaxWidth().height(160.dp)) {
                    // 0.4f is the alpha for disabled controls, the same value given to the remove
                    // button below.
                    val content = ItemContentFunction(simple, vm, teamColor, 0.4f, lastTouched)
                    items(simple.size) { content(this, it) }
                }
            }
            // Uses badgesState, the list state that the effect above scrolls.
            LazyRow(Modifier.fillMaxWidth().height(40.dp), state = badgesState, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(vm.cartEntries.size) { index ->
                    val entry = vm.cartEntries[index]
                    Row(Modifier.background(AlmerexTheme.rulebookPaperMediumDark).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each cart entry must be a GroupItemView or a MercenaryCartEntry; any
                        // other type fails this cast.
                        Text((entry as? GroupItemView)?.name ?: (entry as MercenaryCartEntry).displayName, color = text)
                        // RemoveMercenaryButton returns a composable that is called at once. Only
                        // mercenary badges get a remove button.
                        if (entry is MercenaryCartEntry) RemoveMercenaryButton(entry, vm, teamColor, 0.4f)()
                    }
                }
            }
            // Done calls onDone without checking the cart.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { AlmerexButton("Done", onDone) }
        }
    }
}

/**
 * A star player in the shop: name, characteristics, skills and price; a click puts it in the cart
 * or takes it out.
 */
@Composable
fun GroupItemRow(
    rowIndex: Int,
    item: GroupItemView,
    teamColor: Long,
    isHomeTeam: Boolean,
    selected: Boolean,
    canAddToGroup: Boolean,
    onItemClick: () -> Unit,
) {
    // When canAddToGroup is false, the row gets no click handler and the disabled overlay, so it
    // can't be toggled either way. When selected, it is drawn in the team colour.
    PositionTableRow(
        rowIndex = rowIndex,
        position = item.position,
        positionalSkills = item.position.skills,
        extraSkills = emptyList(),
        descriptionText = item.name,
        isExtraSkillSelected = selected,
        teamColor = teamColor,
        isHomeTeam = isHomeTeam,
        onRowClick = onItemClick.takeIf { canAddToGroup },
        onSecondaryClick = null,
        price = item.price,
        enabled = canAddToGroup,
    )
}

/**
 * A position of the team's roster as a mercenary: its characteristics, its skills and the ones
 * the mercenary adds, and the price.
 */
@Composable
fun PositionTableRow(
    rowIndex: Int,
    position: Position,
    positionalSkills: List<SkillId>,
    extraSkills: List<SkillId>,
    descriptionText: String,
    isExtraSkillSelected: Boolean,
    teamColor: Long,
    isHomeTeam: Boolean,
    onRowClick: (() -> Unit)?,
    onSecondaryClick: (() -> Unit)?,
    price: Int,
    enabled: Boolean,
) {
    // White text on the team colour when selected, the normal text colour otherwise.
    val color = if (isExtraSkillSelected) AlmerexTheme.white else AlmerexTheme.contentTextColor
    ShopRow(rowIndex, teamColor, isExtraSkillSelected, enabled, onRowClick) {
        Text(descriptionText, Modifier.width(200.dp), color = color)
        // For example, move 6, strength 3, agility 3 and armour 9 read "MA 6 ST 3 AG 3+ AV 9+  ".
        // That is followed by the value of each positional skill and then each extra skill, joined
        // by ", ".
        Text(
            "MA ${position.move} ST ${position.strength} AG ${position.agility}+ AV ${position.armour}+  " +
                (positionalSkills + extraSkills).joinToString { it.value },
            Modifier.weight(1f),
            color = color,
        )
        Text(formatCurrency(price), color = color)
    }
}

/**
 * An inducement of the rule set's own table: its name and price, and the count bought with a
 * button to take one off and one to add one (dimmed by [disabledAlpha] when not possible).
 */
@Composable
fun SimpleInducementRow(
    index: Int,
    inducement: SimpleInducement,
    count: Int,
    canAfford: Boolean,
    teamColor: Long,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
    disabledAlpha: Float,
) {
    val text = AlmerexTheme.contentTextColor
    ShopRow(index, teamColor, selected = false, enabled = true, onClick = null) {
        Text(inducement.type.label, Modifier.weight(1f), color = text)
        // Shows the unit price and the most that may be bought.
        Text("${formatCurrency(inducement.price)} (max ${inducement.max})", color = text)
        // Minus is live only while at least one is bought. Plus is live only while canAfford, as
        // passed in by the caller.
        CountButton("-", count > 0, teamColor, disabledAlpha, onDecrement)
        Text("$count", Modifier.width(24.dp), color = text)
        CountButton("+", canAfford, teamColor, disabledAlpha, onIncrement)
    }
}

/**
 * A disabled count button keeps its place but is dimmed to disabledAlpha and gets no click
 * handler.
 */
@Composable
private fun CountButton(label: String, enabled: Boolean, teamColor: Long, disabledAlpha: Float, onClick: () -> Unit) {
    Text(
        label,
        Modifier.background(Color(teamColor).copy(alpha = if (enabled) 1f else disabledAlpha))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 2.dp),
        color = AlmerexTheme.white,
    )
}

@Composable
private fun ShopRow(rowIndex: Int, teamColor: Long, selected: Boolean, enabled: Boolean, onClick: (() -> Unit)?, content: @Composable RowScope.() -> Unit) {
    // Selection wins over striping: a selected row takes the team colour, an unselected odd row
    // (1, 3, ...) the medium paper tone, and an even row stays transparent.
    val background = when {
        selected -> Color(teamColor)
        rowIndex % 2 == 1 -> AlmerexTheme.rulebookPaperMediumDark
        else -> Color.Transparent
    }
    // The disabled grey is applied after the padding, so it covers only the area inside the
    // padding, on top of the stripe.
    Row(
        Modifier.fillMaxWidth().background(background)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .then(if (enabled) Modifier else Modifier.background(AlmerexTheme.rulebookDisabled.copy(alpha = 0.3f))),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/**
 * Before a game: the home team's coach shops, then the away team's; [onDone] gets both team files
 * with what they bought.
 */
class BuyInducementsScreen(
    private val menuViewModel: MenuViewModel,
    private val home: AlmerexTeamFile,
    private val away: AlmerexTeamFile,
    private val enabled: (InducementType) -> Boolean = { true },
    private val inducements: List<SingleInducement> = Inducements2025,
    private val onDone: (AlmerexTeamFile, AlmerexTeamFile) -> Unit,
) : Screen {
    @Composable
    override fun Content() {
        // 0 while the home team shops, 1 for the away team.
        var side by remember { mutableStateOf(0) }
        // Both shops are made once and kept across the switch, so the home cart survives it. Each
        // budget is computed from the team and its opponent.
        val shops = remember {
            listOf(
                BuyInducementsViewModel(home.team, BuyInducementsViewModel.budget(home.team, away.team), enabled = enabled, inducements = inducements),
                BuyInducementsViewModel(away.team, BuyInducementsViewModel.budget(away.team, home.team), enabled = enabled, inducements = inducements, isHomeTeam = false),
            )
        }
        // Title and colour follow side.
        val team = if (side == 0) home.team else away.team
        val color = if (side == 0) AlmerexTheme.homeTeamColor else AlmerexTheme.awayTeamColor
        AlmerexScreen(menuViewModel) {
            // Keyed on side, so the dialog's remembered picks, effects and list states start fresh
            // for the away team.
            key(side) {
                // toArgb gives an Int, which is negative for an opaque colour. Masking the Long
                // with 0xFFFFFFFF keeps only the 32 ARGB bits, as a positive value.
                BuyInducementsDialog("Inducements for ${team.name}", shops[side], color.toArgb().toLong() and 0xFFFFFFFF, side == 0) {
                    // The first Done only switches to the away team. The second gives onDone
                    // copies of both team files, each with its team replaced by that shop's buy()
                    // result.
                    if (side == 0) side = 1 else onDone(home.copy(team = shops[0].buy()), away.copy(team = shops[1].buy()))
                }
            }
        }
    }
}
