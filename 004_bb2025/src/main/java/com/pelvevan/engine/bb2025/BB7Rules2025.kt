/*
 * Sets up a seven-a-side rule set by fixing the pitch size, turn count, player limit and wide-zone
 * width, and by plugging in BB7 tables. It takes the shared BB2025 procedures from GameFlow2025.
 * Only undoActionBehavior is a constructor parameter, so it is the only value that is serialized;
 * every other property is @Transient or has no backing field. On a read, the @Transient properties
 * are set again from their initial values.
 */
package com.pelvevan.engine.bb2025

import com.pelvevan.engine.bb2025.tables.BB7ArgueTheCallTable
import com.pelvevan.engine.bb2025.tables.BB7DesperateMeasuresTable
import com.pelvevan.engine.bb2025.tables.BB7KickOffEventTable
import com.pelvevan.engine.bb2025.tables.BB7PrayersToNuffleTable
import com.pelvevan.engine.bb2025.tables.BB7StandardInjuryTable
import com.pelvevan.engine.bb2025.tables.BB7StuntyInjuryTable
import com.pelvevan.engine.bb2025.tables.CasualtyTable2025
import com.pelvevan.engine.bb2025.tables.LastingInjuryTable2025
import com.pelvevan.engine.bb2025.tables.RangeRuler2025
import com.pelvevan.engine.bb2025.tables.StandardWeatherTable2025
import com.pelvevan.engine.bb2025.procedures.rerolls.TeamCaptainReroll
import com.pelvevan.engine.common.AbstractRules
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.builder.GameType
import com.pelvevan.engine.rules.builder.UndoActionBehavior
import com.pelvevan.engine.rules.common.actions.TeamActions
import com.pelvevan.engine.rules.common.skills.SkillSettings
import com.pelvevan.engine.rules.common.tables.ArgueTheCallTable
import com.pelvevan.engine.rules.common.tables.CasualtyTable
import com.pelvevan.engine.rules.common.tables.DesperateMeasuresTable
import com.pelvevan.engine.rules.common.tables.InjuryTable
import com.pelvevan.engine.rules.common.tables.KickOffTable
import com.pelvevan.engine.rules.common.tables.LastingInjuryTable
import com.pelvevan.engine.rules.common.tables.PrayersToNuffleTable
import com.pelvevan.engine.rules.common.tables.RangeRuler
import com.pelvevan.engine.rules.common.tables.WeatherTable
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The seven-a-side BB2025 rules on a 20 x 11 pitch, 6 turns a half, with the Desperate Measures
 * deck.
 */
@Serializable
class BB7Rules2025(
    override val undoActionBehavior: UndoActionBehavior = UndoActionBehavior.ALLOWED,
) : AbstractRules(), GameFlow2025 {
    @Transient override val name: String = "BB7 2025"
    @Transient override val gameType: GameType = GameType.BB7
    @Transient override val fieldWidth: Int = 20
    @Transient override val fieldHeight: Int = 11
    @Transient override val turnsPerHalf: Int = 6
    /**
     * Each rules object creates its own TeamActions2025 and SkillSettings2025.
     * SerializedTeam.deserialize uses skillSettings to create every player's skill objects.
     */
    @Transient override val teamActions: TeamActions = TeamActions2025()
    @Transient override val skillSettings: SkillSettings = SkillSettings2025()
    @Transient override val injuryTable: InjuryTable = BB7StandardInjuryTable
    @Transient override val stuntyInjuryTable: InjuryTable = BB7StuntyInjuryTable
    @Transient override val casualtyTable: CasualtyTable = CasualtyTable2025
    @Transient override val lastingInjuryTable: LastingInjuryTable = LastingInjuryTable2025
    @Transient override val kickOffTable: KickOffTable = BB7KickOffEventTable
    @Transient override val weatherTable: WeatherTable = StandardWeatherTable2025
    /**
     * prayersToNuffleTable, argueTheCallTable and desperateMeasuresTable are not overrides, so
     * code can reach them only through a BB7Rules2025 reference, not through the base type.
     */
    @Transient val prayersToNuffleTable: PrayersToNuffleTable = BB7PrayersToNuffleTable
    @Transient val argueTheCallTable: ArgueTheCallTable = BB7ArgueTheCallTable
    @Transient override val rangeRuler: RangeRuler = RangeRuler2025
    override val maxPlayersOnPitch: Int get() = 7
    override val wideZoneWidth: Int get() = 2

    /**
     * Returns the TeamCaptainReroll procedure only when captainFor finds a captain for the team,
     * and null otherwise. The state argument is never read.
     */
    override fun getTeamRerollProcedure(state: Game, team: Team): Procedure? =
        TeamCaptainReroll.captainFor(team, this)?.let { TeamCaptainReroll }

    @Transient val desperateMeasuresTable: DesperateMeasuresTable = BB7DesperateMeasuresTable
}
