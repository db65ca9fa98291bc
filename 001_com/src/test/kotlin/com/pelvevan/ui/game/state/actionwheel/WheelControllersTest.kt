/*
 * Plays short engine procedures through a Table and checks the action wheel each decision brings
 * up: its controller, the square it is centred on, its buttons, and what pressing them does to the
 * game. Each scenario starts a procedure with commands that place the ball, players, skills and
 * context it needs, then feeds dice and presses buttons by the end of their ids. The last test
 * gathers the controllers seen across many fresh tables and requires that set to equal
 * WheelControllers.all by class name. A controller added to that list therefore fails the test
 * until some scenario here makes the engine show it.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.actions.Confirm
import com.pelvevan.engine.actions.D16Result
import com.pelvevan.engine.actions.MoveType
import com.pelvevan.engine.actions.MoveTypeSelected
import com.pelvevan.engine.bb2025.inducements.staff.PlagueDoctor
import com.pelvevan.engine.bb2025.procedures.actions.throwteammate.ThrowTeamMateAction
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.common.procedures.actions.move.MoveAction
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.NoRerollSelected
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.actions.RerollSourceSelected
import com.pelvevan.engine.bb2025.procedures.actions.blitz.BlitzAction
import com.pelvevan.engine.bb2025.procedures.actions.block.ChainsawAction
import com.pelvevan.engine.bb2025.procedures.actions.block.ChompAction
import com.pelvevan.engine.bb2025.procedures.actions.block.singleblock.SingleStandardBlockStep
import com.pelvevan.engine.bb2025.procedures.actions.foul.ChainsawFoulStep
import com.pelvevan.engine.bb2025.procedures.actions.move.DodgeRoll
import com.pelvevan.engine.bb2025.procedures.actions.pass.PassStep
import com.pelvevan.engine.bb2025.procedures.injury.FallingOver2025
import com.pelvevan.engine.bb2025.procedures.injury.KnockedDown2025
import com.pelvevan.engine.bb2025.skills.PuntDistanceRoll
import com.pelvevan.engine.commands.SetBallCarried
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.common.context.ActivatePlayerContext
import com.pelvevan.engine.common.context.BlockContext
import com.pelvevan.engine.common.context.CatchContext
import com.pelvevan.engine.common.context.FoulContext
import com.pelvevan.engine.common.context.PassContext
import com.pelvevan.engine.common.context.PuntContext
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.procedures.Catch
import com.pelvevan.engine.common.procedures.actions.foul.FoulStep
import com.pelvevan.engine.common.procedures.inducements.spells.ZapContext
import com.pelvevan.engine.common.procedures.inducements.spells.ZapRoll
import com.pelvevan.engine.common.procedures.tables.injury.InjuryRoll
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.ui.game.Table
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.RerollSourceId
import com.pelvevan.engine.model.context.DodgeRollContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.rules.common.tables.PassRange
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * The action wheel over the engine: the engine's decision nodes show their controller's wheel,
 * and the wheel's buttons answer the engine.
 */
class WheelControllersTest {
    @Test
    fun theD6WheelRollsOffersTheRerollsAndKeeps() {
        // The same chomp runs twice: once spending a team re-roll, once keeping the first die.
        for (reroll in listOf(true, false)) {
            // A fresh Table each round, because the re-roll path spends a team re-roll and changes
            // the target.
            val t = Table()
            val (attacker, target) = t.home(8) to t.away(8)
            // The chomp begins with only the attacker activated; the target comes from the
            // PlayerSelected given next.
            t.start(ChompAction, AddContext(ActivatePlayerContext(attacker)))
            t.give(PlayerSelected(target))
            // The wheel is already showing once the target is picked, before any die has been
            // given.
            val roll = t.wheel.observe().value!!
            assertSame(ChompWheelController, roll.controller)
            assertEquals(attacker.coordinates, roll.center)
            assertEquals(listOf("chomped-roll"), roll.state.topItems.map { it.id.id })
            t.give(D6Result(2))
            val choice = t.wheel.observe().value!!.state
            // The top button animates the die just fed, so its endValue equals the D6Result of 2.
            assertEquals(2, choice.topItems.single().animateRoll!!.endValue)
            assertEquals(listOf("Team Re-roll", "Keep 2"), choice.bottomItems.map { it.label() })
            // Read before the press, so the later check can expect exactly one fewer.
            val rerolls = t.game.homeTeam.rerolls
            if (reroll) {
                t.press("team-reroll")
                assertEquals(rerolls - 1, t.game.homeTeam.rerolls)
                // the Team Captain's roll is not the wheel's; then the die is rolled again
                t.give(D6Result(1))
                // The second die is asked for under a different id than the first.
                assertEquals(listOf("chomped-reroll"), t.wheel.observe().value!!.state.topItems.map { it.id.id })
                t.give(D6Result(6))
            } else {
                t.press("keep")
            }
            // No wheel and an empty stack mean the chomp has run to its end on both paths.
            assertNull(t.wheel.observe().value)
            assertTrue(t.game.stack.isEmpty)
            // After keeping the 2 the target still has tackle zones; after the re-roll path, which
            // ends on a 6, he has none.
            assertEquals(!reroll, target.hasTackleZones)
        }
    }

    @Test
    fun theYesNoWheelAnswersTheSkillQuestion() {
        // Two runs, one pressing the button whose id ends in yes and one pressing the button whose
        // id ends in no.
        for (answer in listOf("yes", "no")) {
            val t = Table()
            val defender = t.away(7)
            // learn is a Table member extension, so it needs the table as receiver.
            with(t) { defender.learn(SkillType.THICK_SKULL) }
            t.start(InjuryRoll, AddContext(RiskingInjuryContext(defender)))
            // With these two dice the engine stops and asks about Thick Skull instead of finishing
            // the roll.
            t.give(DiceRollResults(D6Result(4), D6Result(4)))
            val wheel = t.wheel.observe().value!!
            assertSame(UseThickSkullWheelController, wheel.controller)
            assertEquals(defender.coordinates, wheel.center)
            assertEquals(listOf("Use Thick Skull", "Do not use Thick Skull"), (wheel.state.topItems + wheel.state.bottomItems).map { it.label() })
            t.press(answer)
            // Using the skill leaves the defender stunned on the pitch; declining sends him to the
            // dugout knocked out.
            assertEquals(if (answer == "yes") PlayerPitchState.STUNNED else PlayerDogoutState.KNOCKED_OUT, defender.state)
        }
    }

    @Test
    fun everyControllerIsAskedByTheEngine() {
        // Gathers controllers from every scenario's table, not from a single one.
        val asked = mutableSetOf<WheelController>()
        // Each scenario runs on its own fresh Table as receiver; its asked set joins the total
        // only after the block returns.
        fun play(block: Table.() -> Unit) = Table().also { it.block(); asked += it.asked }
        // Named by their sums: 5 + 4 = 9 and 4 + 4 = 8.
        val nine = DiceRollResults(D6Result(5), D6Result(4))
        val eight = DiceRollResults(D6Result(4), D6Result(4))
        // a push: Eye Gouge, Stand Firm, Sidestep, Strip Ball and Sure Hands, Fend, Taunt
        play {
            val (attacker, defender) = home(7) to away(7)
            attacker.learn(SkillType.EYE_GOUGE, SkillType.STRIP_BALL)
            defender.learn(SkillType.STAND_FIRM, SkillType.SIDESTEP, SkillType.SURE_HANDS, SkillType.FEND, SkillType.TAUNT)
            start(SingleStandardBlockStep, SetBallCarried(game.ball, defender), AddContext(BlockContext(attacker, defender)))
            give(DiceRollResults(DBlockResult(4)), NoRerollSelected())
            // Seven answers, pressed in the order the engine asks; if the order of questions
            // changes, a press can find no matching button and single throws.
            listOf("no", "no", "no", "yes", "yes", "no", "no").forEach { press(it) }
        }
        // a stumble (Dodge, Tackle), both down (Wrestle), a knock-down (Pile Driver, Safe Pair of Hands)
        play {
            val (attacker, defender) = home(7) to away(7)
            defender.learn(SkillType.DODGE)
            attacker.learn(SkillType.TACKLE)
            start(SingleStandardBlockStep, AddContext(BlockContext(attacker, defender)))
            give(DiceRollResults(DBlockResult(5)), NoRerollSelected())
            press("yes")
            press("yes")
        }
        play {
            val (attacker, defender) = home(7) to away(7)
            attacker.learn(SkillType.WRESTLE)
            start(SingleStandardBlockStep, AddContext(BlockContext(attacker, defender)))
            give(DiceRollResults(DBlockResult(2)), NoRerollSelected())
            press("yes")
        }
        play {
            val (attacker, defender) = home(7) to away(7)
            attacker.learn(SkillType.PILE_DRIVER)
            start(SingleStandardBlockStep, AddContext(BlockContext(attacker, defender)))
            give(DiceRollResults(DBlockResult(6)), NoRerollSelected())
            press("yes")
        }
        play {
            val defender = away(7)
            defender.learn(SkillType.SAFE_PAIR_OF_HANDS)
            // The defender carries the ball, so the knock-down has a ball to protect.
            start(SingleStandardBlockStep, SetBallCarried(game.ball, defender), AddContext(BlockContext(home(7), defender)))
            give(DiceRollResults(DBlockResult(6)), NoRerollSelected())
            press("no")
        }
        // armour and injury (Claws, Thick Skull), a fall (Steady Footing)
        play {
            val (attacker, defender) = home(7) to away(7)
            attacker.learn(SkillType.CLAWS)
            defender.learn(SkillType.THICK_SKULL)
            start(KnockedDown2025, AddContext(RiskingInjuryContext(defender, attacker)))
            // The same two 4s are fed twice, each time followed by a yes.
            give(eight)
            press("yes")
            give(eight)
            press("yes")
        }
        play {
            home(3).learn(SkillType.STEADY_FOOTING)
            // No dice are fed: the wheel is already showing once the procedure starts.
            start(FallingOver2025, AddContext(RiskingInjuryContext(home(3))))
            press("yes")
        }
        // a foul: Chainsaw, Dirty Player, Sneaky Git
        play {
            home(7).learn(SkillType.CHAINSAW)
            start(ChainsawFoulStep, AddContext(FoulContext(home(7), away(7))))
            press("no")
        }
        play {
            home(7).learn(SkillType.DIRTY_PLAYER)
            start(FoulStep, AddContext(FoulContext(home(7), away(7))))
            give(nine)
            press("no")
        }
        play {
            home(7).learn(SkillType.SNEAKY_GIT)
            start(FoulStep, AddContext(FoulContext(home(7), away(7))))
            give(eight)
            press("yes")
        }
        // a dodge (Two Heads), a catch (Diving Catch), a fumbled pass (Safe Pass)
        play {
            val player = home(3)
            player.learn(SkillType.TWO_HEADS)
            val from = player.coordinates
            start(DodgeRoll, AddContext(DodgeRollContext(player, from, PitchCoordinate(from.x - 1, from.y))))
            press("yes")
        }
        play {
            home(3).learn(SkillType.DIVING_CATCH)
            start(Catch, AddContext(CatchContext(home(3))))
            press("yes")
        }
        play {
            val thrower = home(3)
            thrower.learn(SkillType.SAFE_PASS)
            // The thrower carries the ball and aims two squares toward lower x, as in the quick
            // pass of the animation test.
            start(PassStep, SetBallCarried(game.ball, thrower), AddContext(PassContext(thrower, PitchCoordinate(thrower.coordinates.x - 2, thrower.coordinates.y), PassRange.QUICK_PASS)))
            give(D6Result(1), NoRerollSelected())
            press("yes")
        }
        // a regeneration roll (Plague Doctor)
        play {
            away(7).learn(SkillType.REGENERATION)
            game.awayTeam.infamousCoachingStaff.add(PlagueDoctor(game.awayTeam.id))
            start(InjuryRoll, AddContext(RiskingInjuryContext(away(7))))
            // Three results go in this order before the wheel appears, and the press answers it.
            give(DiceRollResults(D6Result(5), D6Result(5)), D16Result(1), D6Result(3))
            press("yes")
        }
        // a ball carrier's step (Fumblerooski) and jump over a prone opponent (Very Long Legs)
        play {
            val player = home(7)
            player.learn(SkillType.VERY_LONG_LEGS, SkillType.FUMBLEROOSKI)
            // The opponent is made prone first, so the jump has a prone player to go over.
            start(MoveAction, SetBallCarried(game.ball, player), SetPlayerState(away(7), PlayerPitchState.PRONE, false), AddContext(ActivatePlayerContext(player)))
            // The jump to (14, 7) is confirmed before the question is shown.
            give(MoveTypeSelected(MoveType.JUMP), PitchSquareSelected(14, 7), Confirm)
            press("yes")
        }
        // a team-mate thrown (Strong Arm, Bullseye, Swoop)
        play {
            val (ogre, halfling) = home(5) to home(6)
            // Always Hungry is removed; the actions fed below assume no roll for it.
            ogre.skills.removeIf { it.type == SkillType.ALWAYS_HUNGRY }
            ogre.learn(SkillType.STRONG_ARM, SkillType.BULLSEYE)
            halfling.learn(SkillType.SWOOP)
            // The ogre stands on (8, 3) with the halfling right beside him on (8, 4); the throw
            // aims at (8, 8).
            start(ThrowTeamMateAction, SetPlayerLocation(ogre, PitchCoordinate(8, 3)), SetPlayerLocation(halfling, PitchCoordinate(8, 4)), AddContext(ActivatePlayerContext(ogre)))
            give(PlayerSelected(halfling), PitchSquareSelected(8, 8))
            press("no")
            give(D6Result(5), NoRerollSelected())
            press("yes")
        }
        // Differs from the run above: the halfling has no Swoop, the first question is answered
        // yes, and no re-roll choice follows the 5.
        play {
            val (ogre, halfling) = home(5) to home(6)
            ogre.skills.removeIf { it.type == SkillType.ALWAYS_HUNGRY }
            ogre.learn(SkillType.STRONG_ARM, SkillType.BULLSEYE)
            start(ThrowTeamMateAction, SetPlayerLocation(ogre, PitchCoordinate(8, 3)), SetPlayerLocation(halfling, PitchCoordinate(8, 4)), AddContext(ActivatePlayerContext(ogre)))
            give(PlayerSelected(halfling), PitchSquareSelected(8, 8))
            press("yes")
            give(D6Result(5))
            press("yes")
        }
        // a blitz without movement left (Sprint)
        play {
            val attacker = home(7)
            attacker.learn(SkillType.SPRINT)
            // The target stands at move + 1 on row 0; for a move of 6 the attacker walks squares 1
            // to 6 and ends beside the target on (7, 0) with no normal movement left.
            start(BlitzAction, SetPlayerLocation(attacker, PitchCoordinate(0, 0)), SetPlayerLocation(away(7), PitchCoordinate(attacker.move + 1, 0)), AddContext(ActivatePlayerContext(attacker)))
            (1..attacker.move).forEach { give(PitchSquareSelected(it, 0)) }
            give(PlayerSelected(away(7)))
            press("no")
        }
        // the D6 rolls: Chomp, Chainsaw with Pro, Zap, the punt's distance
        play {
            start(ChompAction, AddContext(ActivatePlayerContext(home(8))))
            // Nothing more is fed: the wheel showing after the pick is all this scenario needs.
            give(PlayerSelected(away(8)))
        }
        play {
            val attacker = home(8)
            attacker.learn(SkillType.CHAINSAW, SkillType.PRO)
            start(ChainsawAction, AddContext(ActivatePlayerContext(attacker)))
            // The re-roll source id is built as the player's id value plus "-pro", and it must
            // match the id the engine gives that source.
            give(PlayerSelected(away(8)), D6Result(1), RerollSourceSelected(RerollSourceId("${attacker.id.value}-pro")))
        }
        // Starting alone is enough: these wheels show before any input.
        play { start(ZapRoll, AddContext(ZapContext(game.homeTeam, away(7)))) }
        play { start(PuntDistanceRoll, AddContext(PuntContext(home(3)))) }
        // Class names are sorted on both sides, so order and instances do not matter, but a
        // controller never asked, or one asked that is not in the list, fails.
        assertEquals(WheelControllers.all.map { it::class.simpleName }.sortedBy { it }, asked.map { it::class.simpleName }.sortedBy { it })
    }
}
