/*
 * Defines the standard BB2025 rule set and how it is stored. The rules class fixes the pitch size,
 * turns per half, tables, skills, team actions and inducements. Only its two constructor choices
 * vary between games. Serialization goes through a private surrogate data class: serialize copies
 * undoActionBehavior and ballSelector into it, and deserialize builds a new StandardBB2025Rules
 * from it. Every fixed value therefore comes back from the class itself, not from the stored data.
 * equals and hashCode also look only at those two choices, which keeps them in line with what is
 * stored.
 */
package com.pelvevan.engine.bb2025

import com.pelvevan.engine.bb2025.inducements.InducementType2025
import com.pelvevan.engine.bb2025.inducements.Inducements2025
import com.pelvevan.engine.bb2025.tables.ArgueTheCallTable2025
import com.pelvevan.engine.bb2025.tables.CasualtyTable2025
import com.pelvevan.engine.bb2025.tables.LastingInjuryTable2025
import com.pelvevan.engine.bb2025.tables.RangeRuler2025
import com.pelvevan.engine.bb2025.tables.StandardInjuryTable2025
import com.pelvevan.engine.bb2025.tables.StandardKickOffEventTable2025
import com.pelvevan.engine.bb2025.tables.StandardPrayersToNuffleTable
import com.pelvevan.engine.bb2025.tables.StandardWeatherTable2025
import com.pelvevan.engine.bb2025.tables.StuntyInjuryTable2025
import com.pelvevan.engine.bb2025.procedures.rerolls.TeamCaptainReroll
import com.pelvevan.engine.common.AbstractRules
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.inducements.settings.Inducement
import com.pelvevan.engine.rules.builder.BallSelectorRule
import com.pelvevan.engine.rules.builder.GameType
import com.pelvevan.engine.rules.builder.StandardBall
import com.pelvevan.engine.rules.builder.UndoActionBehavior
import com.pelvevan.engine.rules.common.actions.TeamActions
import com.pelvevan.engine.rules.common.skills.SkillSettings
import com.pelvevan.engine.rules.common.tables.ArgueTheCallTable
import com.pelvevan.engine.rules.common.tables.CasualtyTable
import com.pelvevan.engine.rules.common.tables.InjuryTable
import com.pelvevan.engine.rules.common.tables.KickOffTable
import com.pelvevan.engine.rules.common.tables.LastingInjuryTable
import com.pelvevan.engine.rules.common.tables.PrayersToNuffleTable
import com.pelvevan.engine.rules.common.tables.RangeRuler
import com.pelvevan.engine.rules.common.tables.WeatherTable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The standard eleven-a-side BB2025 rules on a 26 x 15 pitch, 8 turns a half.
 *
 * Only the choices a game can change are stored (see [StandardBB2025RulesSerializer]); the rest is
 * fixed by the rule set.
 */
open class StandardBB2025Rules(
    override val undoActionBehavior: UndoActionBehavior = UndoActionBehavior.ALLOWED,
    val ballSelector: BallSelectorRule = StandardBall,
) : AbstractRules(), GameFlow2025 {
    override val name: String = "BB2025"
    override val gameType: GameType = GameType.STANDARD
    override val fieldWidth: Int = 26
    override val fieldHeight: Int = 15
    override val turnsPerHalf: Int = 8
    /**
     * Each rules object creates its own TeamActions2025 and SkillSettings2025. Neither takes part
     * in equals.
     */
    override val teamActions: TeamActions = TeamActions2025()
    override val skillSettings: SkillSettings = SkillSettings2025()
    override val injuryTable: InjuryTable = StandardInjuryTable2025
    override val stuntyInjuryTable: InjuryTable = StuntyInjuryTable2025
    override val casualtyTable: CasualtyTable = CasualtyTable2025
    override val lastingInjuryTable: LastingInjuryTable = LastingInjuryTable2025
    override val kickOffTable: KickOffTable = StandardKickOffEventTable2025
    override val weatherTable: WeatherTable = StandardWeatherTable2025
    /**
     * These members are open, unlike the overrides above, so a subclass rule set can swap the
     * Prayers to Nuffle table, the Argue the Call table or the inducement list.
     */
    open val prayersToNuffleTable: PrayersToNuffleTable = StandardPrayersToNuffleTable
    open val argueTheCallTable: ArgueTheCallTable = ArgueTheCallTable2025
    override val rangeRuler: RangeRuler = RangeRuler2025
    open val inducements: List<Inducement<InducementType2025>> = Inducements2025

    /**
     * A team reroll runs the TeamCaptainReroll procedure only when captainFor finds a captain for
     * the team under these rules. Otherwise null is returned. The game state is not consulted.
     */
    override fun getTeamRerollProcedure(state: Game, team: Team): Procedure? =
        TeamCaptainReroll.captainFor(team, this)?.let { TeamCaptainReroll }

    /**
     * Two rules objects are equal only when their runtime classes match exactly and both
     * constructor choices agree. A subclass with other tables therefore never equals the base
     * class, even with the same choices.
     */
    override fun equals(other: Any?): Boolean =
        other != null && other::class == this::class && other is StandardBB2025Rules &&
            other.undoActionBehavior == undoActionBehavior && other.ballSelector == ballSelector

    /**
     * Combines the same two fields that equals compares, using the usual 31 multiplier.
     */
    override fun hashCode(): Int = undoActionBehavior.hashCode() * 31 + ballSelector.hashCode()
}

/**
 * The stored choices of a StandardBB2025Rules.
 */
@Serializable
private data class StandardBB2025RulesSurrogate(
    val undoActionBehavior: UndoActionBehavior = UndoActionBehavior.ALLOWED,
    val ballSelector: BallSelectorRule = StandardBall,
)

object StandardBB2025RulesSerializer : KSerializer<StandardBB2025Rules> {
    /**
     * The descriptor reuses the surrogate's structure under the name StandardBB2025Rules, so the
     * encoded form is exactly the surrogate's two fields.
     */
    override val descriptor: SerialDescriptor = SerialDescriptor("StandardBB2025Rules", StandardBB2025RulesSurrogate.serializer().descriptor)

    override fun serialize(encoder: Encoder, value: StandardBB2025Rules) =
        encoder.encodeSerializableValue(StandardBB2025RulesSurrogate.serializer(), StandardBB2025RulesSurrogate(value.undoActionBehavior, value.ballSelector))

    override fun deserialize(decoder: Decoder): StandardBB2025Rules {
        // Fields absent from the input fall back to the surrogate defaults, ALLOWED and
        // StandardBall, which are the same as the class defaults.
        val surrogate = decoder.decodeSerializableValue(StandardBB2025RulesSurrogate.serializer())
        return StandardBB2025Rules(surrogate.undoActionBehavior, surrogate.ballSelector)
    }
}
