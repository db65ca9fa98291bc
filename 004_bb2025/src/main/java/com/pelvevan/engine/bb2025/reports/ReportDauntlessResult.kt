/*
 * Builds a log line from a DauntlessRollContext, choosing one of three texts by its nullable
 * isSuccess.
 */
package com.pelvevan.engine.bb2025.reports

import com.pelvevan.engine.bb2025.context.DauntlessRollContext
import com.pelvevan.engine.common.reports.LogReport

/**
 * Reports the outcome of a Dauntless roll.
 */
class ReportDauntlessResult(val context: DauntlessRollContext) : LogReport() {
    override val message: String = when (context.isSuccess) {
        // A true result requires context.modifier to be non-null.
        true -> "${context.attacker.name} is Dauntless: +${context.modifier!!.modifier} strength"
        false -> "${context.attacker.name} fails the Dauntless roll"
        null -> "${context.attacker.name} does not roll for Dauntless"
    }
}
