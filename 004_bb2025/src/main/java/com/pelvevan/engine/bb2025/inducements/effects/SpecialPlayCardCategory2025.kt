/*
 * Special play card categories, each with a display label; Desperate Measures is the only entry.
 */
package com.pelvevan.engine.bb2025.inducements.effects

import com.pelvevan.engine.model.inducements.card.SpecialPlayCardCategory

enum class SpecialPlayCardCategory2025(
    override val label: String
): SpecialPlayCardCategory {
    DESPERATE_MEASURES("Desperate Measures")
    ;
}
