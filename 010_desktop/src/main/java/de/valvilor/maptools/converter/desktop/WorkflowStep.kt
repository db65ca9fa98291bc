/*
 * Lists four workflow steps in declaration order, each with a text key.
 */
package de.valvilor.maptools.converter.desktop

enum class WorkflowStep(val textKey: String) {
    SOURCE("step.source"),
    AREA("step.area"),
    CONTENT("step.content"),
    EXPORT("step.export"),
}
