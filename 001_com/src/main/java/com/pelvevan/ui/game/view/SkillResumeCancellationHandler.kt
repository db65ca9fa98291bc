package com.pelvevan.ui.game.view

import com.pelvevan.engine.rules.common.skills.Skill
import kotlin.coroutines.CoroutineContext

/**
 * Given to resume so a value arriving after cancellation is just dropped.
 */
internal object SkillResumeCancellationHandler : (Throwable, Skill<*>?, CoroutineContext) -> Unit {
    override fun invoke(cause: Throwable, skill: Skill<*>?, context: CoroutineContext) {
        // Nothing to clean up if the resumed value is dropped on cancellation.
    }
}
