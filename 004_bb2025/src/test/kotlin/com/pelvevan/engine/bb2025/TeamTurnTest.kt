/*
 * Drives the 2025 team turn through a game controller, one coach action at a time. Each test
 * builds a fresh Fixture, starts the rules' root procedure, sometimes with setup commands passed
 * to start, then sends actions through handleAction. It then checks turn data, player states, the
 * active team and the current node. Refused actions throw InvalidGameStateException, which the
 * tests catch to show that a rule holds while play goes on.
 */
package com.pelvevan.engine.bb2025

import com.pelvevan.engine.actions.Cancel
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.EndTurn
import com.pelvevan.engine.actions.InducementEffectSelected
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerActionSelected
import com.pelvevan.engine.actions.PlayerDeselected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.bb2025.inducements.effects.DiscardedBananaSkinCard
import com.pelvevan.engine.bb2025.inducements.wizards.SportsWizard
import com.pelvevan.engine.bb2025.skills.SimpleSkill2025
import com.pelvevan.engine.commands.SetBallLocation
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.common.procedures.TeamTurn
import com.pelvevan.engine.model.Availability
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.actions.PlayerSpecialActionType
import com.pelvevan.engine.rules.common.actions.PlayerStandardActionType
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.InvalidGameStateException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TeamTurnTest {
    /**
     * Sends the selection, then the declared action, then one PitchSquareSelected per square in
     * the given order, so a three-square path is three separate actions.
     */
    private fun Fixture.move(player: com.pelvevan.engine.model.Player, type: PlayerStandardActionType, vararg squares: PitchCoordinate) {
        controller.handleAction(PlayerSelected(player))
        controller.handleAction(PlayerActionSelected(type))
        squares.forEach { controller.handleAction(PitchSquareSelected(it)) }
    }

    @Test
    fun teamActionsLimitTheActionsPerTurn() {
        val f = Fixture()
        f.controller.start(f.rules.rootProcedure)
        val thrower = f.home(3)
        // Deselecting after the pass ends the activation, which records the use and marks the
        // thrower HAS_ACTIVATED.
        f.move(thrower, PlayerStandardActionType.PASS, PitchCoordinate(7, 7))
        f.controller.handleAction(PlayerDeselected(thrower))
        assertEquals(1, f.home.turnData.usedActions[PlayerStandardActionType.PASS])
        assertEquals(Availability.HAS_ACTIVATED, thrower.availability)

        // one Pass per turn: a second player may not take one, but may still move
        f.controller.handleAction(PlayerSelected(f.home(4)))
        // usedActions[PASS] is already 1, so this declaration throws, yet the same selected player
        // may still declare a Move.
        assertFailsWith<InvalidGameStateException> { f.controller.handleAction(PlayerActionSelected(PlayerStandardActionType.PASS)) }
        f.controller.handleAction(PlayerActionSelected(PlayerStandardActionType.MOVE))
        f.controller.handleAction(PlayerDeselected(f.home(4)))
        // an action ended before it started does not count
        assertEquals(Availability.AVAILABLE, f.home(4).availability)
        // The map has no MOVE entry at all, so the lookup yields null, not 0.
        assertEquals(null, f.home.turnData.usedActions[PlayerStandardActionType.MOVE])

        // a special action needs its skill, and is counted like the others
        f.controller.handleAction(PlayerSelected(f.home(10)))
        assertFailsWith<InvalidGameStateException> { f.controller.handleAction(PlayerActionSelected(PlayerSpecialActionType.CHOMP)) }
        f.controller.handleAction(PlayerDeselected(f.home(10)))
        f.controller.handleAction(PlayerSelected(f.home(8)))
        f.controller.handleAction(PlayerActionSelected(PlayerSpecialActionType.CHOMP))
        f.controller.handleAction(PlayerSelected(f.away(8)))
        f.controller.handleAction(D6Result(4))
        // After one Chomp the counter reads Int.MAX_VALUE - 1: it counts down from the largest
        // Int, one per use.
        assertEquals(Int.MAX_VALUE - 1, f.home.turnData.availableSpecialActions[PlayerSpecialActionType.CHOMP])

        // Ending the turn hands play to the away team and returns the controller to player
        // selection, with the away turn number at 1.
        f.controller.handleAction(EndTurn)
        assertEquals(f.away, f.game.activeTeam)
        assertEquals(TeamTurn.SelectPlayer, f.controller.currentNode)
        assertEquals(1, f.away.turnData.turnNo)
    }

    @Test
    fun discardedBananaSkinTripsAPlayerEnteringATackleZone() {
        val f = Fixture()
        val card = DiscardedBananaSkinCard(f.away.id)
        f.away.specialPlayCards.add(card)
        f.controller.start(f.rules.rootProcedure)
        val catcher = f.home(4)
        // Starting from (9, 5), the three steps end on (12, 5), where the move waits for the away
        // coach's choice.
        assertEquals(PitchCoordinate(9, 5), catcher.location)
        f.move(catcher, PlayerStandardActionType.MOVE, PitchCoordinate(10, 5), PitchCoordinate(11, 5), PitchCoordinate(12, 5))
        // next to a standing Marauder: the away coach is offered the card
        assertEquals(f.away.id, f.controller.actionOwner())
        // The card is played, and a D6 of 2 leaves the catcher PRONE with the card marked used.
        f.controller.handleAction(InducementEffectSelected(card.id))
        f.controller.handleAction(D6Result(2))
        assertEquals(PlayerPitchState.PRONE, catcher.state)
        assertTrue(card.used)
        // the fall is a turnover: the Marauders' turn starts
        assertEquals(f.away, f.game.activeTeam)

        // declining the card lets the player move on
        val g = Fixture()
        g.away.specialPlayCards.add(DiscardedBananaSkinCard(g.away.id))
        g.controller.start(g.rules.rootProcedure)
        g.move(g.home(4), PlayerStandardActionType.MOVE, PitchCoordinate(10, 5), PitchCoordinate(11, 5), PitchCoordinate(12, 5))
        // Cancel declines the card; the move then resumes, and (12, 4) is accepted as a further
        // step.
        g.controller.handleAction(Cancel)
        g.controller.handleAction(PitchSquareSelected(12, 4))
        assertEquals(PitchCoordinate(12, 4), g.home(4).location)

        // declined on a square with the ball: the player picks it up
        val h = Fixture()
        h.away.specialPlayCards.add(DiscardedBananaSkinCard(h.away.id))
        // Here start also receives SetBallLocation, putting the ball on (12, 5), the end of the
        // path.
        h.controller.start(h.rules.rootProcedure, SetBallLocation(h.game.ball, PitchCoordinate(12, 5)))
        h.move(h.home(4), PlayerStandardActionType.MOVE, PitchCoordinate(10, 5), PitchCoordinate(11, 5), PitchCoordinate(12, 5))
        h.controller.handleAction(Cancel)
        // The next roll after declining is the pickup, and a 6 gives the catcher the ball.
        h.controller.handleAction(D6Result(6))
        assertTrue(h.home(4).hasBall())
    }

    @Test
    fun sportsWizardCastsOneSpellAGame() {
        val f = Fixture()
        val wizard = SportsWizard(f.home)
        f.home.wizards.add(wizard)
        f.controller.start(f.rules.rootProcedure)
        // single fails unless the wizard has exactly one spell named Zap!.
        val zap = wizard.spells.single { it.name == "Zap!" }
        val target = f.away(7)
        f.controller.handleAction(InducementEffectSelected(zap.id))
        f.controller.handleAction(PlayerSelected(target))
        f.controller.handleAction(D6Result(6))
        assertEquals(PlayerPitchState.PRONE, target.state)
        // The D6 of 6 left the target PRONE, and the controller is back at player selection.
        assertEquals(TeamTurn.SelectPlayer, f.controller.currentNode)
        // one spell per wizard: the Fireball is gone with the Zap
        assertFailsWith<InvalidGameStateException> {
            f.controller.handleAction(InducementEffectSelected(wizard.spells.single { it.name == "Fireball" }.id))
        }
        f.controller.undo()
        f.controller.undo()
        f.controller.undo()
        // After three undo calls no spell is marked used and the target is STANDING again, so the
        // Fireball below starts from an unused wizard.
        assertTrue(wizard.spells.none { it.used })
        assertEquals(PlayerPitchState.STANDING, target.state)

        // a Fireball knocks the hit player down with an armour roll: 6 + 6 breaks it, 1 + 1 stuns
        val hit = f.away(11)
        f.controller.handleAction(InducementEffectSelected(wizard.spells.single { it.name == "Fireball" }.id))
        f.controller.handleAction(PitchSquareSelected(hit.coordinates))
        // Results are used in order: the D6 first, then two DiceRollResults pairs, each holding
        // both dice of one roll.
        f.controller.handleAction(D6Result(4))
        f.controller.handleAction(DiceRollResults(D6Result(6), D6Result(6)))
        f.controller.handleAction(DiceRollResults(D6Result(1), D6Result(1)))
        assertEquals(PlayerPitchState.STUNNED, hit.state)
    }

    @Test
    fun stunnedPlayersTurnProneAtTheEndOfTheirTurnAndUsedSkillsAreReadyAgain() {
        val f = Fixture()
        val stunned = f.home(7)
        val stunnedThisTurn = f.home(8)
        // Pro is added already used, so the end of the turn must clear the flag.
        val pro = SimpleSkill2025(f.home(5), SkillType.PRO).also { it.used = true; f.home(5).skills.add(it) }
        val hypnotised = f.home(4)
        f.controller.start(
            f.rules.rootProcedure,
            SetPlayerState(stunned, PlayerPitchState.STUNNED, false), SetPlayerState(stunnedThisTurn, PlayerPitchState.STUNNED_OWN_TURN, false),
            SetPlayerState(hypnotised, PlayerPitchState.STANDING, false),
        )
        f.controller.handleAction(EndTurn)
        // On EndTurn a STUNNED player turns PRONE, one stunned in this turn only drops to STUNNED,
        // and the player set STANDING has tackle zones.
        assertEquals(PlayerPitchState.PRONE, stunned.state)
        assertEquals(PlayerPitchState.STUNNED, stunnedThisTurn.state)
        assertTrue(hypnotised.hasTackleZones)
        assertFalse(pro.used)
    }
}
