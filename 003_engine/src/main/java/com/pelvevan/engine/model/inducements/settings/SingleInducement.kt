package com.pelvevan.engine.model.inducements.settings

/**
 * The settings of one inducement type, whatever its rule set: its price and max.
 */
typealias SingleInducement = Inducement<*>
