/*
 * Wraps the current and furthest-visited step states as a function object, so that calling it with
 * a step hands both states to navigateTo.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState

private class WorkflowStepNavigator(
    private val currentStep: MutableState<WorkflowStep>,
    private val furthestVisitedStep: MutableState<WorkflowStep>,
) : (WorkflowStep) -> Unit {
    override fun invoke(step: WorkflowStep) {
        navigateTo(currentStep, furthestVisitedStep, step)
    }
}
