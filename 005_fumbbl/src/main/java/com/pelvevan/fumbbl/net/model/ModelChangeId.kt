package com.pelvevan.fumbbl.net.model

import com.pelvevan.fumbbl.net.api.serialization.FumbblEnum
import kotlinx.serialization.Serializable

/**
 * The type of a model change, serialized as its FUMBBL id (the type name of its change class).
 */
@Serializable(with = ModelChangeIdSerializer::class)
enum class ModelChangeId(override val id: String) : FumbblEnum {
    GAME_SET_CONCESSION_POSSIBLE("gameSetConcessionPossible"),
    GAME_SET_DEFENDER_ACTION("gameSetDefenderAction"),
}
