/*
 * Finishes a suspended skill choice with the picked skill or null, then hides the overlay and
 * clears its stored resume callback.
 */
package com.pelvevan.ui.game.view

import androidx.compose.runtime.MutableState
import com.pelvevan.engine.rules.common.skills.Skill
import kotlinx.coroutines.CancellableContinuation

internal class SkillOverlayResumer(
    private val cont: CancellableContinuation<Skill<*>?>,
    private val visibleDelegate: MutableState<Boolean>,
    private val resumeDelegate: MutableState<((Skill<*>?) -> Unit)?>
) : (Skill<*>?) -> Unit {
    override fun invoke(chosen: Skill<*>?) {
        // Skips resuming a continuation that is already completed or cancelled; the overlay is
        // hidden in either case.
        if (cont.isActive) {
            cont.resume(chosen, SkillResumeCancellationHandler)
        }
        rememberSkillSelectorSetVisible(visibleDelegate, false)
        rememberSkillSelectorSetResume(resumeDelegate, null)
    }
}
