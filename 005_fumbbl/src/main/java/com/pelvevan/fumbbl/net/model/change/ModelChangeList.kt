package com.pelvevan.fumbbl.net.model.change

import kotlinx.serialization.Serializable

/**
 * The model changes of one server command, in the order they apply.
 */
@Serializable
data class ModelChangeList(
    val modelChangeArray: List<ModelChange>
)
