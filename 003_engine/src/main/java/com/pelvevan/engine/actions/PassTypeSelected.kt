package com.pelvevan.engine.actions

import com.pelvevan.engine.rules.common.actions.PassType
import kotlinx.serialization.Serializable

/**
 * Player selects what type of "Pass" an athlete is making.
 */
@Serializable
data class PassTypeSelected(val type: PassType): GameAction
