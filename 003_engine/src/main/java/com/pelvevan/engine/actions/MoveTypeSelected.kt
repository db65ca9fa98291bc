/*
 * A serializable game action that carries a single selected MoveType.
 */
package com.pelvevan.engine.actions

import kotlinx.serialization.Serializable

@Serializable
data class MoveTypeSelected(
    val moveType: MoveType,
) : GameAction
