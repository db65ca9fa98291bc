/*
 * Drives single rule procedures through scripted coach answers and dice, then checks the players,
 * ball and turnover that result. Every test builds a fresh Fixture and gives players skills
 * through learn. It then calls run with the procedure, the commands that set the scene and the
 * actions in the order the procedure asks for them. run fails if the procedure is still on the
 * stack afterwards, so each action list must be complete. Most tests loop over Confirm and Cancel
 * with a new fixture per answer, and the dice they feed differ per branch.
 */
package com.pelvevan.engine.bb2025

import com.pelvevan.engine.actions.Cancel
import com.pelvevan.engine.actions.Confirm
import com.pelvevan.engine.actions.D16Result
import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.D8Result
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.MoveType
import com.pelvevan.engine.actions.MoveTypeSelected
import com.pelvevan.engine.actions.NoRerollSelected
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerDeselected
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.actions.RerollSourceSelected
import com.pelvevan.engine.bb2025.inducements.staff.PlagueDoctor
import com.pelvevan.engine.bb2025.procedures.actions.block.ChainsawAction
import com.pelvevan.engine.bb2025.procedures.actions.block.singleblock.SingleStandardBlockStep
import com.pelvevan.engine.bb2025.procedures.actions.move.DodgeRoll
import com.pelvevan.engine.bb2025.procedures.actions.throwteammate.ThrowTeamMateAction
import com.pelvevan.engine.bb2025.procedures.injury.FallingOver2025
import com.pelvevan.engine.bb2025.procedures.injury.KnockedDown2025
import com.pelvevan.engine.bb2025.skills.SimpleSkill2025
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallCarried
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.common.commands.SetActiveTeam
import com.pelvevan.engine.common.context.ActivatePlayerContext
import com.pelvevan.engine.common.context.BlockContext
import com.pelvevan.engine.common.context.CatchContext
import com.pelvevan.engine.common.context.FoulContext
import com.pelvevan.engine.common.procedures.actions.foul.FoulStep
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.procedures.Catch
import com.pelvevan.engine.common.procedures.actions.move.MoveAction
import com.pelvevan.engine.common.procedures.tables.injury.InjuryRoll
import com.pelvevan.engine.model.BallState
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.context.DodgeRollContext
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.RerollSourceId
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The skill decisions the coaches are asked, each answered both ways where the answer matters;
 * dice are given as actions.
 */
class DecisionsTest {
    /**
     * Each SkillType becomes a SimpleSkill2025 owned by the player and is appended to its skills.
     */
    private fun Player.learn(vararg types: SkillType) = types.forEach { skills.add(SimpleSkill2025(this, it)) }

    private fun Fixture.run(procedure: Procedure, setup: List<Command>, vararg actions: GameAction) {
        // SetActiveTeam(home) always runs before the given setup commands, so the home team is
        // active in every test.
        controller.start(procedure, SetActiveTeam(home), *setup.toTypedArray())
        actions.forEach { controller.handleAction(it) }
        // A missing action leaves the procedure waiting, and this assertion names the node it
        // stopped in.
        assertTrue(game.stack.isEmpty, "procedure did not end: ${game.stack.current}")
    }

    @Test
    fun proRerollsTheChainsawKickbackOnlyOnAThreePlus() {
        // A kickback roll of 1 is rerolled with Pro. A 4 passes, so the chainsaw goes on and a 5
        // puts the target down. A 2 fails and the attacker falls with no further die.
        for ((proRoll, attackerDown) in listOf(4 to false, 2 to true)) {
            val f = Fixture()
            val attacker = f.home(8)
            val target = f.away(8)
            attacker.learn(SkillType.CHAINSAW, SkillType.PRO)
            // The Pro reroll source id is the attacker's id followed by -pro.
            val pro = RerollSourceId("${attacker.id.value}-pro")
            f.run(
                ChainsawAction, listOf(AddContext(ActivatePlayerContext(attacker))),
                PlayerSelected(target), D6Result(1), RerollSourceSelected(pro), D6Result(proRoll),
                *(if (attackerDown) emptyArray() else arrayOf(D6Result(5))),
            )
            assertEquals(if (attackerDown) PlayerPitchState.PRONE else PlayerPitchState.STANDING, attacker.state)
            assertEquals(if (attackerDown) PlayerPitchState.STANDING else PlayerPitchState.PRONE, target.state)
            // Pro is spent whether its roll passes or fails.
            assertTrue(attacker.getSkill(SkillType.PRO)!!.used)
        }
    }

    @Test
    fun standFirmAndDodgeAreTheDefendersChoiceAndTackleCancelsDodge() {
        for (answer in listOf(Confirm, Cancel)) {
            val f = Fixture()
            val attacker = f.home(7)
            val defender = f.away(7)
            defender.learn(SkillType.STAND_FIRM)
            f.run(SingleStandardBlockStep, listOf(AddContext(BlockContext(attacker, defender))), DiceRollResults(DBlockResult(4)), NoRerollSelected(), answer)
            // A block die of 4 leaves the defender on (13,6) when Stand Firm is confirmed and
            // moves it to (14,6) when Stand Firm is declined.
            assertEquals(if (answer == Confirm) PitchCoordinate(13, 6) else PitchCoordinate(14, 6), defender.location)
        }
        // Dodge is confirmed both times. If Tackle is confirmed it cancels Dodge and the defender
        // goes prone; if Tackle is declined the defender stays standing. Either way the defender
        // is pushed to (14,6).
        for ((dodge, tackle) in listOf(Confirm to Cancel, Confirm to Confirm)) {
            val f = Fixture()
            val attacker = f.home(7)
            val defender = f.away(7)
            defender.learn(SkillType.DODGE)
            attacker.learn(SkillType.TACKLE)
            f.run(SingleStandardBlockStep, listOf(AddContext(BlockContext(attacker, defender))), DiceRollResults(DBlockResult(5)), NoRerollSelected(), dodge, tackle)
            assertEquals(if (tackle == Confirm) PlayerPitchState.PRONE else PlayerPitchState.STANDING, defender.state)
            assertEquals(PitchCoordinate(14, 6), defender.location)
        }
    }

    @Test
    fun pileDriverByTheBallCarrierDropsTheBallForATurnover() {
        val f = Fixture()
        val attacker = f.home(7)
        attacker.learn(SkillType.PILE_DRIVER)
        // The attacker carries the ball. A block die of 6 with Pile Driver confirmed puts the
        // attacker down, the D8 of 2 bounces the ball, and losing the ball is a turnover.
        f.run(SingleStandardBlockStep, listOf(SetBallCarried(f.game.ball, attacker), AddContext(BlockContext(attacker, f.away(7)))),
            DiceRollResults(DBlockResult(6)), NoRerollSelected(), Confirm, D8Result(2))
        assertEquals(PlayerPitchState.PRONE, attacker.state)
        assertEquals(BallState.ON_GROUND, f.game.ball.state)
        assertEquals(TurnOver.STANDARD, f.game.turnOver)
    }

    @Test
    fun clawsBreaksAnEightAndThickSkullTurnsAKnockOutIntoStunned() {
        for (answer in listOf(Confirm, Cancel)) {
            val f = Fixture()
            val attacker = f.home(7)
            val defender = f.away(7)
            attacker.learn(SkillType.CLAWS)
            defender.learn(SkillType.THICK_SKULL)
            // 4 plus 4 makes eight on the armour roll. With Claws confirmed the armour breaks, and
            // the same eight on injury with Thick Skull confirmed leaves the defender stunned. If
            // Claws is declined the armour holds and the defender is only prone.
            val eight = DiceRollResults(D6Result(4), D6Result(4))
            f.run(KnockedDown2025, listOf(AddContext(RiskingInjuryContext(defender, attacker))), eight, answer, *(if (answer == Confirm) arrayOf(eight, answer) else emptyArray()))
            assertEquals(if (answer == Confirm) PlayerPitchState.STUNNED else PlayerPitchState.PRONE, defender.state)
        }
        val f = Fixture()
        val defender = f.away(7)
        defender.learn(SkillType.THICK_SKULL)
        // Declining Thick Skull on an eight in a plain InjuryRoll leaves the knock-out.
        f.run(InjuryRoll, listOf(AddContext(RiskingInjuryContext(defender))), DiceRollResults(D6Result(4), D6Result(4)), Cancel)
        assertEquals(PlayerDogoutState.KNOCKED_OUT, defender.state)
    }

    @Test
    fun twoHeadsAndDivingCatchAddOneToTheRoll() {
        for (answer in listOf(Confirm, Cancel)) {
            val f = Fixture()
            val player = f.home(3)
            player.learn(SkillType.TWO_HEADS, SkillType.DIVING_CATCH)
            val from = player.coordinates
            // Confirming the offered bonus before the die makes a 2 enough to leave the square.
            // Declined, the 2 fails and the reroll offer is refused.
            f.run(DodgeRoll, listOf(AddContext(DodgeRollContext(player, from, PitchCoordinate(from.x - 1, from.y)))), answer, D6Result(2),
                *(if (answer == Cancel) arrayOf(NoRerollSelected()) else emptyArray()))
            assertEquals(answer == Confirm, f.game.getContext<DodgeRollContext>().isSuccess)
            val g = Fixture()
            val catcher = g.home(3)
            catcher.learn(SkillType.DIVING_CATCH)
            // The same 2 with Diving Catch confirmed is a catch; declined, the ball is not caught.
            g.run(Catch, listOf(AddContext(CatchContext(catcher))), answer, D6Result(2), *(if (answer == Cancel) arrayOf(NoRerollSelected()) else emptyArray()))
            assertEquals(answer == Confirm, catcher.hasBall())
        }
    }

    @Test
    fun dirtyPlayerBreaksArmourOnceAndSneakyGitStaysOnTheDoubles() {
        for (answer in listOf(Confirm, Cancel)) {
            val f = Fixture()
            val fouler = f.home(7)
            val victim = f.away(7)
            fouler.learn(SkillType.DIRTY_PLAYER, SkillType.SNEAKY_GIT)
            // Nine on armour: Dirty Player confirmed breaks it, and the same nine repeated as the
            // injury roll knocks the victim out. Declined, nothing is broken and the victim stays
            // standing.
            val nine = DiceRollResults(D6Result(5), D6Result(4))
            f.run(FoulStep, listOf(AddContext(FoulContext(fouler, victim))), nine, answer, *(if (answer == Confirm) arrayOf(nine) else emptyArray()))
            assertEquals(if (answer == Confirm) PlayerDogoutState.KNOCKED_OUT else PlayerPitchState.STANDING, victim.state)
            val g = Fixture()
            val sneaky = g.home(7)
            sneaky.learn(SkillType.SNEAKY_GIT)
            // A foul armour roll of double 4 with Sneaky Git confirmed keeps the fouler standing;
            // declined, the doubles get the fouler banned.
            g.run(FoulStep, listOf(AddContext(FoulContext(sneaky, g.away(7)))), DiceRollResults(D6Result(4), D6Result(4)), answer)
            assertEquals(if (answer == Confirm) PlayerPitchState.STANDING else PlayerDogoutState.BANNED, sneaky.state)
        }
    }

    @Test
    fun steadyFootingKeepsAFallingPlayerUpOnASixAndFumblerooskiLeavesTheBallBehind() {
        for (answer in listOf(Confirm, Cancel)) {
            val f = Fixture()
            val player = f.home(3)
            player.learn(SkillType.STEADY_FOOTING, SkillType.FUMBLEROOSKI)
            val from = player.coordinates
            // The carrier steps one square left. Confirming Fumblerooski leaves the ball on the
            // start square; declining it carries the ball along.
            f.run(
                MoveAction, listOf(SetBallCarried(f.game.ball, player), AddContext(ActivatePlayerContext(player))),
                PitchSquareSelected(from.x - 1, from.y), answer, PlayerDeselected(player),
            )
            assertEquals(if (answer == Confirm) from else player.coordinates, f.game.ball.location)
            val g = Fixture()
            val faller = g.home(3)
            faller.learn(SkillType.STEADY_FOOTING)
            // Steady Footing confirmed plus a 6 keeps the faller up. Declined, an armour roll of 1
            // and 2 follows and the player ends prone.
            g.run(FallingOver2025, listOf(AddContext(RiskingInjuryContext(faller))), answer, *(if (answer == Confirm) arrayOf(D6Result(6)) else arrayOf(DiceRollResults(D6Result(1), D6Result(2)))))
            assertEquals(if (answer == Confirm) PlayerPitchState.STANDING else PlayerPitchState.PRONE, faller.state)
        }
    }

    @Test
    fun safePairOfHandsPlacesTheBallInsteadOfABounce() {
        for (answer in listOf(Confirm, Cancel)) {
            val f = Fixture()
            val defender = f.away(7)
            defender.learn(SkillType.SAFE_PAIR_OF_HANDS)
            // The ball carrier is knocked down by a block die of 6. With Safe Pair of Hands
            // confirmed the ball is placed on the chosen (15,6); declined, the D8 of 7 bounces it
            // to (14,7).
            f.run(
                SingleStandardBlockStep, listOf(SetBallCarried(f.game.ball, defender), AddContext(BlockContext(f.home(7), defender))),
                DiceRollResults(DBlockResult(6)), NoRerollSelected(), answer, if (answer == Confirm) PitchSquareSelected(15, 6) else D8Result(7),
            )
            assertEquals(if (answer == Confirm) PitchCoordinate(15, 6) else PitchCoordinate(14, 7), f.game.ball.location)
        }
    }

    @Test
    fun aPlagueDoctorTurnsAFailedRegenerationOfThreeIntoAReserve() {
        for (answer in listOf(Confirm, Cancel)) {
            val f = Fixture()
            val player = f.away(7)
            player.learn(SkillType.REGENERATION)
            f.away.infamousCoachingStaff.add(PlagueDoctor(f.away.id))
            // The injury roll is 5 and 5, the D16 is 1 and the Regeneration roll of 3 fails.
            // Confirming the Plague Doctor makes the player a reserve and uses its ability;
            // declining leaves the player badly hurt.
            f.run(InjuryRoll, listOf(AddContext(RiskingInjuryContext(player))), DiceRollResults(D6Result(5), D6Result(5)), D16Result(1), D6Result(3), answer)
            assertEquals(if (answer == Confirm) PlayerDogoutState.RESERVE else PlayerDogoutState.BADLY_HURT, player.state)
            assertEquals(answer == Confirm, f.away.infamousCoachingStaff.single().specialAbilities.single().used)
        }
    }

    @Test
    fun aJumpOverAProneOpponentLeavesTheBallWithFumblerooskiAndVeryLongLegsMakesAFourLand() {
        for (answer in listOf(Confirm, Cancel)) {
            val f = Fixture()
            val player = f.home(7)
            player.learn(SkillType.VERY_LONG_LEGS, SkillType.FUMBLEROOSKI)
            // The carrier jumps over the prone away #7 to (14,7) with a D6 of 4. In one branch the
            // player lands standing and is deselected. In the other the jump fails, the reroll is
            // refused and a 1 and 2 armour roll leaves the player prone. The ball ends on (12,6)
            // both ways.
            f.run(
                MoveAction, listOf(SetBallCarried(f.game.ball, player), SetPlayerState(f.away(7), PlayerPitchState.PRONE, false), AddContext(ActivatePlayerContext(player))),
                MoveTypeSelected(MoveType.JUMP), PitchSquareSelected(14, 7), Confirm, answer, D6Result(4),
                *(if (answer == Confirm) arrayOf(PlayerDeselected(player)) else arrayOf(NoRerollSelected(), DiceRollResults(D6Result(1), D6Result(2)))),
            )
            assertEquals(PitchCoordinate(14, 7), player.location)
            assertEquals(if (answer == Confirm) PlayerPitchState.STANDING else PlayerPitchState.PRONE, player.state)
            assertEquals(PitchCoordinate(12, 6), f.game.ball.location)
        }
    }

    @Test
    fun strongArmMakesAShortThrowOfFiveSuperbForBullseyeAndASubparOneLetsTheThrownPlayerSwoop() {
        for (answer in listOf(Confirm, Cancel)) {
            val f = Fixture()
            val ogre = f.home(5)
            val halfling = f.home(6)
            // Always Hungry is removed so the script needs no roll for it.
            ogre.skills.removeIf { it.type == SkillType.ALWAYS_HUNGRY }
            ogre.learn(SkillType.STRONG_ARM, SkillType.BULLSEYE)
            halfling.learn(SkillType.SWOOP)
            // The Ogre on (8,3) throws the halfling from (8,4) at (8,8) and rolls 5. With Strong
            // Arm confirmed the throw is superb and Bullseye puts the halfling on (8,8). Declined,
            // the throw is subpar, Swoop is taken to (9,8) and a D3 of 2 ends it on (10,8). The
            // final 4 lands the halfling standing.
            f.run(
                ThrowTeamMateAction, listOf(SetPlayerLocation(ogre, PitchCoordinate(8, 3)), SetPlayerLocation(halfling, PitchCoordinate(8, 4)), AddContext(ActivatePlayerContext(ogre))),
                PlayerSelected(halfling), PitchSquareSelected(8, 8), answer, D6Result(5),
                *(if (answer == Confirm) arrayOf(Confirm) else arrayOf(NoRerollSelected(), Confirm, PitchSquareSelected(9, 8), D3Result(2))), D6Result(4),
            )
            assertEquals(if (answer == Confirm) PitchCoordinate(8, 8) else PitchCoordinate(10, 8), halfling.location)
            assertEquals(PlayerPitchState.STANDING, halfling.state)
        }
    }
}
