/*
 * Defines a serializable change record that carries a Boolean value and a nullable key under the
 * wire names modelChangeId, modelChangeKey and modelChangeValue.
 */
package com.pelvevan.fumbbl.net.model.change

import com.pelvevan.fumbbl.net.model.ModelChangeId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When serialized polymorphically as ModelChange, the class SerialName is the type tag, and the id
 * default fills an omitted modelChangeId field.
 */
@Serializable
@SerialName("gameSetConcessionPossible")
data class GameSetConcessionPossible(
    @SerialName(value="modelChangeId") override val id: ModelChangeId = ModelChangeId.GAME_SET_CONCESSION_POSSIBLE,
    @SerialName(value="modelChangeKey") override val key: String?,
    @SerialName(value="modelChangeValue") override val value: Boolean,
): ModelChange
