package com.pelvevan.ui.menu.components.coach

/**
 * A way for the computer to coach a team, shown under its [name].
 */
data class AiPlayer(val name: String)
