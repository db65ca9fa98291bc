/*
 * Serializable game action carrying the SkillId of a chosen skill.
 */
package com.pelvevan.engine.actions

import com.pelvevan.engine.model.SkillId

import kotlinx.serialization.Serializable

@Serializable
data class SkillSelected(val skill: SkillId): GameAction
