/*
 * Base node for a yes/no skill question: subclasses name the player and the commands for each
 * answer, while this class takes the acting coach from that player's team and dispatches Confirm
 * or Cancel, rejecting any other action.
 */
package com.pelvevan.engine.common.procedures

import com.pelvevan.engine.actions.Cancel
import com.pelvevan.engine.actions.Confirm
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.common.reports.ReportSkillUsed
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * Whether the [player] uses its skill [skill] here, asked of its coach: Confirm uses it ([use]),
 * Cancel does not ([decline]).
 */
abstract class SkillDecision(val skill: SkillType) : ActionNode() {
    /**
     * Called from both actionOwner and applyAction, so it is read from the state on each call.
     */
    abstract fun player(state: Game): Player

    abstract fun use(state: Game, rules: Rules): Command

    abstract fun decline(state: Game, rules: Rules): Command

    override fun actionOwner(state: Game, rules: Rules): Team = player(state).team

    /**
     * On Confirm the skill-used report comes before the subclass's use commands; Cancel reports
     * nothing.
     */
    override fun applyAction(action: GameAction, state: Game, rules: Rules): Command = when (action) {
        is Confirm -> compositeCommandOf(ReportSkillUsed(player(state), skill), use(state, rules))
        is Cancel -> decline(state, rules)
        else -> throw InvalidGameStateException("Expected Confirm or Cancel: $action")
    }
}
