/*
 * Inducement rule result holding only the inducement type concerned, nothing else.
 */
package com.pelvevan.engine.rules.common

import com.pelvevan.engine.model.inducements.settings.InducementType

data class InducementNotFound(
    val inducement: InducementType,
) : InducementRule
