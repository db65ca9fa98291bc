/*
 * Declares the BB2025 biased referees. An enum of referee types has constants that each build
 * their referee for a hiring team through create. The Dodgy League Rep takes both its type and its
 * name from that enum and carries no special abilities. Adding a referee means adding a constant
 * whose create returns it.
 */
package com.pelvevan.engine.bb2025.inducements.biasedreferee

import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.model.inducements.InducementEffect
import com.pelvevan.engine.model.inducements.biasedreferee.BiasedReferee
import com.pelvevan.engine.model.inducements.biasedreferee.BiasedRefereeType
import kotlinx.serialization.Serializable

@Serializable
enum class BiasedRefereeType2025(override val label: String) : BiasedRefereeType {
    DODGY_LEAGUE_REP("Dodgy League Rep") {
        override fun create(team: TeamId): BiasedReferee = DodgyLeagueRep(team)
    },
    ;

    abstract fun create(team: TeamId): BiasedReferee
}

/**
 * A Dodgy League Rep: a biased referee who favours the team that hired him when fouls are judged.
 */
@Serializable
class DodgyLeagueRep(val team: TeamId) : BiasedReferee {
    override val type: BiasedRefereeType = BiasedRefereeType2025.DODGY_LEAGUE_REP
    override val name: String = BiasedRefereeType2025.DODGY_LEAGUE_REP.label
    override val specialAbilities: List<InducementEffect> = emptyList()
}
