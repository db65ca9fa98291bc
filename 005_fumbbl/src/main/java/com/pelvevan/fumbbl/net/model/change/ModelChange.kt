package com.pelvevan.fumbbl.net.model.change

import com.pelvevan.fumbbl.net.model.ModelChangeId
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * One change to the game model. The concrete change is selected from the `modelChangeId` field,
 * which each change also holds as its [id].
 */
@Serializable
@JsonClassDiscriminator("modelChangeId")
sealed interface ModelChange {
    val id: ModelChangeId
    val key: String?
    val value: Any?
}
