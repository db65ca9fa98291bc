/*
 * Wraps the id of a chosen inducement effect and resolves it to the matching effect object on a
 * team. The game-level lookup tries the away team first, then the home team, and throws
 * InvalidGameStateException when neither holds the id.
 */
package com.pelvevan.engine.actions

import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.InducementEffectId
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.inducements.InducementEffect
import com.pelvevan.engine.utils.InvalidGameStateException

import kotlinx.serialization.Serializable

/**
 * Class representing that a "Spell Effect", "Special Play Card", "Infamous Coach", etc. has been selected.
 */
@Serializable
data class InducementEffectSelected(val effect: InducementEffectId): GameAction {
    fun getEffect(state: Game): InducementEffect {
        // Only the home-team lookup throws, so a missing id always reports the home team's name in
        // the error.
        return getEffectOrNull(state.awayTeam) ?: getEffect(state.homeTeam)
    }

    fun getEffect(team: Team): InducementEffect {
        return getEffectOrNull(team) ?: throw InvalidGameStateException("Could not find inducement for ${team.name}: $effect")
    }

    /**
     * Searches wizard spells, special play cards, coaching-staff abilities, then referee
     * abilities, and returns the first id match, or null if none matches.
     */
    fun getEffectOrNull(team: Team): InducementEffect? {
        team.wizards.forEach { wizard ->
            wizard.spells.forEach { spell ->
                if (spell.id == effect) return spell
            }
        }

        team.specialPlayCards.forEach { ability ->
            if (ability.id == effect) return ability
        }

        team.infamousCoachingStaff.forEach { staff ->
            staff.specialAbilities.forEach { ability ->
                if (ability.id == effect) return ability
            }
        }

        team.biasedReferees.forEach { referee ->
            referee.specialAbilities.forEach { ability ->
                if (ability.id == effect) return ability
            }
        }
        return null
    }
}
