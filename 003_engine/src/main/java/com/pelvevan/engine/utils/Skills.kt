package com.pelvevan.engine.utils

import com.pelvevan.engine.model.SkillId
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * A position's own skills and the skills added to them.
 */
data class DedupedSkills(val positionalSkills: List<SkillId>, val extraSkills: List<SkillId>)

/**
 * Adds [newSkills] to [existingSkills], leaving out each new skill whose type is there already.
 */
fun dedupSkillsByType(existingSkills: List<SkillId>, newSkills: List<SkillId>): DedupedSkills {
    val types = existingSkills.map { SkillType.fromId(it) }.toSet()
    return DedupedSkills(existingSkills, newSkills.filter { SkillType.fromId(it) !in types })
}
