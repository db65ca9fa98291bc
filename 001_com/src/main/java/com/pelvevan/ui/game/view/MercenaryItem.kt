/*
 * Draws one mercenary position row in a lazy list, where shared selected-position and
 * selected-skill states decide which row shows an extra skill. invoke checks whether this row is
 * the selected one, derives the extra skill and price from that, merges a Loner skill and the
 * extra skill into the position's skills, and gives the row a select handler only while the
 * position limit allows it.
 */
package com.pelvevan.ui.game.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pelvevan.engine.model.PositionId
import com.pelvevan.engine.model.SkillId
import com.pelvevan.engine.rules.common.roster.Position
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.dedupSkillsByType
import com.pelvevan.ui.game.dialogs.BuyInducementsViewModel

internal class MercenaryItem(
    private val items: List<Any>,
    private val skills: List<Pair<SkillId, *>>,
    private val vm: BuyInducementsViewModel,
    private val teamColor: Long,
    private val isHomeTeam: Boolean,
    private val selectedPositionId: MutableState<PositionId?>,
    private val selectedSkill: MutableState<SkillId?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val position = items[index] as Position
        // A row counts as selected only when the selected id is non-null and equals this
        // position's id, so with no selection every row is unselected.
        val isRowSelected: Boolean = if (selectedPositionIdOf(selectedPositionId) != null) {
            selectedPositionIdOf(selectedPositionId) == position.id
        } else {
            false
        }
        val extraSkill: SkillId? = if (isRowSelected) {
            // The selected skill is shown only if it matches the first element of some pair in
            // skills, so an unlisted skill leaves extraSkill null.
            skills.find { it.first == selectedSkillOf(selectedSkill) }?.first
        } else {
            null
        }
        // Unselected rows are priced with no skill, so only the selected row's price includes the
        // chosen skill.
        val positionPrice: Int = vm.mercenaryPrice(position, skill = if (isRowSelected) selectedSkillOf(selectedSkill) else null)

        // Extract positionSkills, taking into account if the position already has Loner
        // or not. If Loner is already there, also remove it, otherwise also add it.
        val positionSkills = position.skills
        val dedup = dedupSkillsByType(
            existingSkills = positionSkills,
            newSkills = listOfNotNull(
                SkillType.LONER.idTarget(
                    4
                ),
                extraSkill,
            )
        )
        // Once the limit is reached, the row gets no click handler and is drawn disabled.
        val canSelectPosition = !vm.isPositionLimitReached(position)

        PositionTableRow(
            rowIndex = index,
            position = position,
            positionalSkills = dedup.positionalSkills,
            extraSkills = dedup.extraSkills,
            descriptionText = position.title,
            isExtraSkillSelected = isRowSelected,
            teamColor = teamColor,
            isHomeTeam = isHomeTeam,
            onRowClick = if (canSelectPosition) {
                remember(position) { MercenaryPositionSelect(position, selectedPositionId) }
            } else {
                null
            },
            onSecondaryClick = null,
            price = positionPrice,
            enabled = canSelectPosition,
        )
    }
}
