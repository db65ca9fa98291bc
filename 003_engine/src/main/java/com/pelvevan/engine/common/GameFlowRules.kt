package com.pelvevan.engine.common

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallLocation
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.common.commands.SetScore
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.context.JumpRollContext
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.tables.CasualtyTable
import com.pelvevan.engine.rules.common.tables.InjuryTable
import com.pelvevan.engine.rules.common.tables.KickOffTable
import com.pelvevan.engine.rules.common.tables.LastingInjuryTable
import com.pelvevan.engine.rules.common.tables.RangeRuler
import com.pelvevan.engine.rules.common.tables.WeatherTable
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * What the procedures of a game's flow (pre-game, kick-off, the ball in play, knock-downs) read
 * from a rule set: its tables and the steps that differ between rule sets.
 */
interface GameFlowRules {
    val injuryTable: InjuryTable
    val stuntyInjuryTable: InjuryTable
    val casualtyTable: CasualtyTable
    val lastingInjuryTable: LastingInjuryTable
    val kickOffTable: KickOffTable
    val weatherTable: WeatherTable
    val rangeRuler: RangeRuler

    /** Armour and injury of a player knocked down (the newest RiskingInjuryContext). */
    val knockedDown: Procedure

    /** Armour and injury of a player who fell over (the newest RiskingInjuryContext). */
    val fallingOver: Procedure

    /** The roll to leave the opponents' tackle zones (DodgeRollContext). */
    val dodgeRoll: Procedure

    /** The roll to move beyond the movement allowance (RushRollContext). */
    val rushRoll: Procedure

    /** Throwing the ball to the target of the PassContext. */
    val passStep: Procedure

    /** The jump of the [context]'s player (its square, rolls and landing); throws if it may not jump there. */
    fun jumpStep(state: Game, context: JumpRollContext): Procedure
}

val Rules.flow: GameFlowRules
    get() = this as? GameFlowRules ?: throw InvalidGameStateException("$name has no game flow")

/** `true` if [square] lies in the half that [team] sets up in (home left, away right). */
fun Rules.isInHalfOf(team: Team, square: PitchCoordinate): Boolean =
    square.isOnPitch(this) && if (team.isHomeTeam) square.x < fieldWidth / 2 else square.x >= fieldWidth / 2

/** `true` if the player stands in the end zone it scores in. */
fun Player.isInScoringEndZone(rules: Rules): Boolean =
    (location as? PitchCoordinate)?.x == if (team.isHomeTeam) rules.fieldWidth - 1 else 0

/**
 * A standing ball carrier in the end zone it scores in scores a touchdown: the team's score goes
 * up and the drive ends (a touchdown turnover). `null` when no one scores.
 */
fun touchdownCommands(state: Game, rules: Rules): Command? {
    val scorer = state.players.firstOrNull { it.isStanding && it.hasBall() && it.isInScoringEndZone(rules) } ?: return null
    return buildCompositeCommand {
        add(SimpleReport("Touchdown ${scorer.team.name}: ${scorer.name}"))
        add(SetScore(scorer.team, scorer.team.score + 1))
        add(SetTurnOver(if (scorer.team == state.activeTeam) TurnOver.ACTIVE_TEAM_TOUCHDOWN else TurnOver.INACTIVE_TEAM_TOUCHDOWN))
    }
}

/** Ends a drive: every player on the pitch goes back to the reserves and the ball leaves the pitch. */
fun clearPitchCommands(state: Game, rules: Rules): Command = buildCompositeCommand {
    state.balls.forEach { add(SetBallState.onGround(it)); add(SetBallLocation(it, null)) }
    state.players.filter { it.location.isOnPitch(rules) }.forEach {
        add(SetPlayerLocation(it, Dogout))
        add(SetPlayerState(it, PlayerDogoutState.RESERVE, true))
    }
}
