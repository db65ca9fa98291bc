/*
 * Inducement rule result whose single property is the inducement type concerned.
 */
package com.pelvevan.engine.rules.common

import com.pelvevan.engine.model.inducements.settings.InducementType

data class InducementNotEnabled(
    val inducement: InducementType
) : InducementRule
