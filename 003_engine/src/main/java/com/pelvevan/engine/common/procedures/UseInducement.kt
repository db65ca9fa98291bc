package com.pelvevan.engine.common.procedures

import com.pelvevan.engine.actions.InducementEffectSelected
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.ReversibleCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.common.context.UseInducementContext
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.inducements.InducementEffect
import com.pelvevan.engine.model.inducements.Timing
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * The effects of [team] that may be played now at [timing].
 */
fun getPlayableEffects(state: Game, rules: Rules, team: Team, timing: Timing): List<InducementEffect> {
    val effects = team.wizards.flatMap { it.spells } + team.specialPlayCards +
        team.infamousCoachingStaff.flatMap { it.specialAbilities } + team.biasedReferees.flatMap { it.specialAbilities }
    return effects.filter { timing in it.triggers && it.isApplicable(state, rules) }
}

/**
 * The commands that start playing the selected effect: it is checked, marked as used and its
 * context added. The caller then runs `effect.procedure`.
 */
fun startInducementEffect(
    state: Game,
    rules: Rules,
    action: InducementEffectSelected,
    team: Team,
    timing: Timing,
    player: Player? = null,
): Command {
    val effect = action.getEffect(team)
    if (effect !in getPlayableEffects(state, rules, team, timing)) {
        throw InvalidGameStateException("${effect.name} cannot be played now ($timing)")
    }
    // Wizards cast one spell per game: using one spell uses up all of them.
    val spent = team.wizards.firstOrNull { effect in it.spells }?.spells ?: listOf(effect)
    val before = spent.map { it.used }
    return compositeCommandOf(
        ReversibleCommand({ spent.forEach { it.used = true; } ; effect.isActive = true },
            { spent.forEachIndexed { i, e -> e.used = before[i] }; effect.isActive = false }),
        SimpleReport("${team.name} plays ${effect.name}"),
        AddContext(UseInducementContext(effect, team, player)),
    )
}
