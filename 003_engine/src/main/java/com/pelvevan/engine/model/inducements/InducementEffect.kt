package com.pelvevan.engine.model.inducements

import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.InducementEffectId
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.Duration

/**
 * Something an inducement lets a team do once in a game (a spell, a special play card, a special
 * ability of a coaching staff or referee). At one of its [triggers] it may be played; it then runs
 * its [procedure].
 */
interface InducementEffect {
    val id: InducementEffectId
    val name: String
    val triggers: List<Timing>
    val procedure: Procedure
    val duration: Duration
    var used: Boolean
    var isActive: Boolean

    /**
     * `true` if the effect may be played now: it is not used up.
     */
    fun isApplicable(state: Game, rules: Rules): Boolean = !used
}

/**
 * Moments at which inducement effects can be played.
 */
enum class Timing {
    START_OF_GAME,
    START_OF_DRIVE,
    AFTER_KICKOFF,
    START_OF_TURN,
    END_OF_TURN,
    ACTIVATE_PLAYER,
    PERFORM_PASS_ACTION,
    ENTER_TACKLEZONE,
    AFTER_BLOCK,
    AFTER_INJURY,
}

/**
 * Infamous coaching staff hired for a game, with the effects they offer.
 */
interface InfamousCoachingStaff {
    val name: String
    val specialAbilities: List<InducementEffect>
}
