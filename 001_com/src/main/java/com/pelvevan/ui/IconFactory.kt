package com.pelvevan.ui

import com.pelvevan.shared.generated.resources.Res
import com.pelvevan.shared.generated.resources.icons_game_sball_30x30
import org.jetbrains.compose.resources.DrawableResource

/**
 * The pictures of the game view, from the generated drawables.
 */
class IconFactory {
    val ball: DrawableResource = Res.drawable.icons_game_sball_30x30
}

val ICON_FACTORY = IconFactory()
