/*
 * Root of the settings menu tree, holding its ordered top-level sections.
 */
package com.almerex.generated

data class GameMenu(
    val sections: List<MenuSection>
)
