/*
 * Immutable on/off menu entry carrying an id, label, description and current value.
 */
package com.almerex.generated

data class ToggleItem(
    val id: String,
    val label: String,
    val description: String,
    val value: Boolean
) : MenuItem
