/*
 * Inducement rule result carrying an inducement type, its count and the permitted maximum.
 */
package com.pelvevan.engine.rules.common

import com.pelvevan.engine.model.inducements.settings.InducementType

data class InducementLimitExceeded(
    val inducement: InducementType,
    val count: Int,
    val max: Int,
) : InducementRule
