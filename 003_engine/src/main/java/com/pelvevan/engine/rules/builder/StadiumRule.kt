package com.pelvevan.engine.rules.builder

import kotlinx.serialization.Serializable

/**
 * Interface related to selecting the stadium
 *
 */
@Serializable
sealed interface StadiumRule
