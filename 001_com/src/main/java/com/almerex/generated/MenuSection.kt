/*
 * Menu node with id, label and children; subsections flags nested sections.
 */
package com.almerex.generated

data class MenuSection(
    val id: String,
    val label: String,
    val subsections: Boolean,
    val items: List<MenuItem>,
) : MenuItem
