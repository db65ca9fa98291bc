package com.pelvevan.engine.rules.common.tables

import com.pelvevan.engine.actions.D16Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.model.inducements.card.SpecialPlayCard

enum class InjuryResult { STUNNED, KNOCKED_OUT, BADLY_HURT, CASUALTY }

/** Injury roll: 2D6 plus modifiers. */
interface InjuryTable {
    fun roll(first: D6Result, second: D6Result, modifier: Int = 0): InjuryResult
}

enum class CasualtyResult { BADLY_HURT, SERIOUSLY_HURT, SERIOUS_INJURY, LASTING_INJURY, DEAD }

/** Casualty roll: D16. */
interface CasualtyTable {
    fun roll(d16: D16Result): CasualtyResult
}

enum class LastingInjury { HEAD_INJURY, SMASHED_KNEE, BROKEN_ARM, NECK_INJURY, DISLOCATED_SHOULDER }

/** Lasting injury roll: D6. */
interface LastingInjuryTable {
    fun roll(d6: D6Result): LastingInjury
}

enum class KickOffEvent {
    GET_THE_REF, TIME_OUT, SOLID_DEFENCE, HIGH_KICK, CHEERING_FANS, BRILLIANT_COACHING,
    CHANGING_WEATHER, QUICK_SNAP, CHARGE, DODGY_SNACK, OFFICIOUS_REF, PITCH_INVASION,
}

/** Kick-off event roll: 2D6. */
interface KickOffTable {
    fun roll(first: D6Result, second: D6Result): KickOffEvent
}

enum class Weather { SWELTERING_HEAT, VERY_SUNNY, PERFECT_CONDITIONS, POURING_RAIN, BLIZZARD }

/** Weather roll: 2D6. */
interface WeatherTable {
    fun roll(first: D6Result, second: D6Result): Weather
}

enum class PrayerToNuffle {
    TREACHEROUS_TRAPDOOR, FRIENDS_WITH_THE_REF, STILETTO, IRON_MAN, KNUCKLE_DUSTERS, BAD_HABITS,
    GREASY_CLEATS, BLESSED_STATUE_OF_NUFFLE, MOLES_UNDER_THE_PITCH, PERFECT_PASSING, FAN_INTERACTION,
    NECESSARY_VIOLENCE, FOULING_FRENZY, THROW_A_ROCK, UNDER_SCRUTINY, INTENSIVE_TRAINING,
}

/** Prayers to Nuffle roll: D16 (or fewer sides in smaller formats). */
interface PrayersToNuffleTable {
    fun roll(d16: D16Result): PrayerToNuffle
}

enum class ArgueTheCallResult { YOU_ARE_OUTTA_HERE, I_DONT_CARE, WELL_WHEN_YOU_PUT_IT_LIKE_THAT }

/** Argue the call roll: D6. */
interface ArgueTheCallTable {
    fun roll(d6: D6Result): ArgueTheCallResult
}

enum class PassRange(val modifier: Int) { QUICK_PASS(0), SHORT_PASS(-1), LONG_PASS(-2), LONG_BOMB(-3) }

/** Range of a pass by the squares between thrower and target; `null` when out of range. */
interface RangeRuler {
    fun getRange(distance: Int): PassRange?
}

/** Draws the Desperate Measures card for a D16 roll, for the given team. */
interface DesperateMeasuresTable {
    fun roll(d16: D16Result, team: TeamId): SpecialPlayCard
}
