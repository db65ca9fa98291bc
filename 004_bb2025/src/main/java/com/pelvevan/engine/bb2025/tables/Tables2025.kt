package com.pelvevan.engine.bb2025.tables

import com.pelvevan.engine.actions.D16Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.bb2025.inducements.effects.DiscardedBananaSkinCard
import com.pelvevan.engine.bb2025.inducements.effects.GrudgeMatchCard
import com.pelvevan.engine.bb2025.inducements.effects.HangoverCard
import com.pelvevan.engine.bb2025.inducements.effects.MagicScrollCard
import com.pelvevan.engine.bb2025.inducements.effects.RazzleDazzleCard
import com.pelvevan.engine.bb2025.inducements.effects.SetPieceCard
import com.pelvevan.engine.bb2025.inducements.effects.SportsEspionageCard
import com.pelvevan.engine.bb2025.inducements.effects.YouDopeCard
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.model.inducements.card.SpecialPlayCard
import com.pelvevan.engine.rules.common.tables.ArgueTheCallResult
import com.pelvevan.engine.rules.common.tables.ArgueTheCallTable
import com.pelvevan.engine.rules.common.tables.CasualtyResult
import com.pelvevan.engine.rules.common.tables.CasualtyTable
import com.pelvevan.engine.rules.common.tables.DesperateMeasuresTable
import com.pelvevan.engine.rules.common.tables.InjuryResult
import com.pelvevan.engine.rules.common.tables.InjuryTable
import com.pelvevan.engine.rules.common.tables.KickOffEvent
import com.pelvevan.engine.rules.common.tables.KickOffTable
import com.pelvevan.engine.rules.common.tables.LastingInjury
import com.pelvevan.engine.rules.common.tables.LastingInjuryTable
import com.pelvevan.engine.rules.common.tables.PassRange
import com.pelvevan.engine.rules.common.tables.PrayerToNuffle
import com.pelvevan.engine.rules.common.tables.PrayersToNuffleTable
import com.pelvevan.engine.rules.common.tables.RangeRuler
import com.pelvevan.engine.rules.common.tables.Weather
import com.pelvevan.engine.rules.common.tables.WeatherTable
import kotlinx.serialization.Serializable

/** 2-7 Stunned, 8-9 Knocked Out, 10+ Casualty. */
@Serializable
data object StandardInjuryTable2025 : InjuryTable {
    override fun roll(first: D6Result, second: D6Result, modifier: Int): InjuryResult = when (first.value + second.value + modifier) {
        in Int.MIN_VALUE..7 -> InjuryResult.STUNNED
        8, 9 -> InjuryResult.KNOCKED_OUT
        else -> InjuryResult.CASUALTY
    }
}

/** Stunty: 2-6 Stunned, 7-8 Knocked Out, 9 Badly Hurt, 10+ Casualty. */
@Serializable
data object StuntyInjuryTable2025 : InjuryTable {
    override fun roll(first: D6Result, second: D6Result, modifier: Int): InjuryResult = when (first.value + second.value + modifier) {
        in Int.MIN_VALUE..6 -> InjuryResult.STUNNED
        7, 8 -> InjuryResult.KNOCKED_OUT
        9 -> InjuryResult.BADLY_HURT
        else -> InjuryResult.CASUALTY
    }
}

/** BB7: as the standard table. */
@Serializable
data object BB7StandardInjuryTable : InjuryTable by StandardInjuryTable2025

/** BB7 Stunty: as the standard Stunty table. */
@Serializable
data object BB7StuntyInjuryTable : InjuryTable by StuntyInjuryTable2025

/** D16: 1-8 Badly Hurt, 9-10 Seriously Hurt, 11-12 Serious Injury, 13-14 Lasting Injury, 15-16 Dead. */
@Serializable
data object CasualtyTable2025 : CasualtyTable {
    override fun roll(d16: D16Result): CasualtyResult = when (d16.value) {
        in 1..8 -> CasualtyResult.BADLY_HURT
        9, 10 -> CasualtyResult.SERIOUSLY_HURT
        11, 12 -> CasualtyResult.SERIOUS_INJURY
        13, 14 -> CasualtyResult.LASTING_INJURY
        else -> CasualtyResult.DEAD
    }
}

/** D6: 1-2 Head Injury, 3 Smashed Knee, 4 Broken Arm, 5 Neck Injury, 6 Dislocated Shoulder. */
@Serializable
data object LastingInjuryTable2025 : LastingInjuryTable {
    override fun roll(d6: D6Result): LastingInjury = when (d6.value) {
        1, 2 -> LastingInjury.HEAD_INJURY
        3 -> LastingInjury.SMASHED_KNEE
        4 -> LastingInjury.BROKEN_ARM
        5 -> LastingInjury.NECK_INJURY
        else -> LastingInjury.DISLOCATED_SHOULDER
    }
}

/** 2D6, 2 to 12 in the order of [KickOffEvent], without Officious Ref (BB7's stand-in for Pitch Invasion). */
@Serializable
data object StandardKickOffEventTable2025 : KickOffTable {
    override fun roll(first: D6Result, second: D6Result): KickOffEvent =
        (KickOffEvent.entries - KickOffEvent.OFFICIOUS_REF)[first.value + second.value - 2]
}

/** BB7: as the standard table, but Pitch Invasion becomes Officious Ref. */
@Serializable
data object BB7KickOffEventTable : KickOffTable {
    override fun roll(first: D6Result, second: D6Result): KickOffEvent =
        StandardKickOffEventTable2025.roll(first, second).let { if (it == KickOffEvent.PITCH_INVASION) KickOffEvent.OFFICIOUS_REF else it }
}

/** 2 Sweltering Heat, 3 Very Sunny, 4-10 Perfect Conditions, 11 Pouring Rain, 12 Blizzard. */
@Serializable
data object StandardWeatherTable2025 : WeatherTable {
    override fun roll(first: D6Result, second: D6Result): Weather = when (first.value + second.value) {
        2 -> Weather.SWELTERING_HEAT
        3 -> Weather.VERY_SUNNY
        11 -> Weather.POURING_RAIN
        12 -> Weather.BLIZZARD
        else -> Weather.PERFECT_CONDITIONS
    }
}

/** D16, 1 to 16 in the order of [PrayerToNuffle]. */
@Serializable
data object StandardPrayersToNuffleTable : PrayersToNuffleTable {
    override fun roll(d16: D16Result): PrayerToNuffle = PrayerToNuffle.entries[d16.value - 1]
}

/** BB7: the first eight prayers, each on two faces of the D16. */
@Serializable
data object BB7PrayersToNuffleTable : PrayersToNuffleTable {
    override fun roll(d16: D16Result): PrayerToNuffle = PrayerToNuffle.entries[(d16.value - 1) / 2]
}

/** D6: 1 the coach is sent off, 2-5 no effect, 6 the player goes to the reserves. */
@Serializable
data object ArgueTheCallTable2025 : ArgueTheCallTable {
    override fun roll(d6: D6Result): ArgueTheCallResult = when (d6.value) {
        1 -> ArgueTheCallResult.YOU_ARE_OUTTA_HERE
        6 -> ArgueTheCallResult.WELL_WHEN_YOU_PUT_IT_LIKE_THAT
        else -> ArgueTheCallResult.I_DONT_CARE
    }
}

/** BB7: as the standard table. */
@Serializable
data object BB7ArgueTheCallTable : ArgueTheCallTable by ArgueTheCallTable2025

/** Up to 3 squares Quick, 4-6 Short, 7-10 Long, 11-13 Long Bomb. */
@Serializable
data object RangeRuler2025 : RangeRuler {
    override fun getRange(distance: Int): PassRange? = when (distance) {
        in 1..3 -> PassRange.QUICK_PASS
        in 4..6 -> PassRange.SHORT_PASS
        in 7..10 -> PassRange.LONG_PASS
        in 11..13 -> PassRange.LONG_BOMB
        else -> null
    }
}

/** D16: each of the eight Desperate Measures cards on two faces. */
@Serializable
data object BB7DesperateMeasuresTable : DesperateMeasuresTable {
    override fun roll(d16: D16Result, team: TeamId): SpecialPlayCard = when ((d16.value - 1) / 2) {
        0 -> DiscardedBananaSkinCard(team)
        1 -> GrudgeMatchCard(team)
        2 -> HangoverCard(team)
        3 -> MagicScrollCard(team)
        4 -> RazzleDazzleCard(team)
        5 -> SetPieceCard(team)
        6 -> SportsEspionageCard(team)
        else -> YouDopeCard(team)
    }
}
