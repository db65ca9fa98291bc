package com.pelvevan.engine.common.inducements

import com.pelvevan.engine.model.inducements.settings.Inducement

/**
 * An inducement of a rule set's own table, bought by count up to its max (not picked from a group).
 */
typealias SimpleInducement = Inducement<*>
