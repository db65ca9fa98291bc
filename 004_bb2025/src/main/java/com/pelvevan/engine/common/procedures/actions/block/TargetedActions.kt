package com.pelvevan.engine.common.procedures.actions.block

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.common.procedures.actions.target.TargetedRollActionProcedure
import com.pelvevan.engine.common.procedures.knockDownCommands
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * The Projectile Vomit action: on a D6 of 2+ the adjacent target is knocked down; on a 1 the
 * player is knocked down instead (a turnover).
 */
object ProjectileVomitAction : TargetedRollActionProcedure() {
    override val skill: SkillType = SkillType.PROJECTILE_VOMIT

    override fun onRoll(state: Game, rules: Rules, attacker: Player, target: Player, d6: D6Result): Command? =
        if (d6.value == 1) compositeCommandOf(knockDownCommands(attacker), turnOver()) else knockDownCommands(target)
}

/**
 * The Stab action: on a D6 of 4+ the adjacent target is knocked down; otherwise nothing happens.
 */
object StabAction : TargetedRollActionProcedure() {
    override val skill: SkillType = SkillType.STAB

    override fun onRoll(state: Game, rules: Rules, attacker: Player, target: Player, d6: D6Result): Command? =
        if (d6.value >= 4) knockDownCommands(target) else null
}
