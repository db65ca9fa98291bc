/*
 * Base for skill-choice wheels that build both answer labels from the skill's description text.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * For a skill whose description is D, the labels read "Use D" and "Do not use D"; subclasses add
 * only their nodes and the wheel center.
 */
abstract class UseSkillWheelController(skill: SkillType): YesNoAnswerWheelController() {
    override val yesLabel: String = "Use ${skill.description}"
    override val noLabel: String = "Do not use ${skill.description}"
}
