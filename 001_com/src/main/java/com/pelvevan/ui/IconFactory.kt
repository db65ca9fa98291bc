package com.pelvevan.ui

import com.pelvevan.shared.generated.resources.Res
import com.pelvevan.shared.generated.resources.icons_game_sball_30x30
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.sprites.SingleSprite
import com.pelvevan.ui.game.icons.LogoSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.skia.Image

/**
 * The pictures of the game view, from the generated drawables.
 */
class IconFactory {
    val ball: DrawableResource = Res.drawable.icons_game_sball_30x30
    private val rosterIcons = mutableMapOf<Pair<TeamId, LogoSize>, ImageBitmap?>()

    /**
     * The logo of a team's roster, read once per team and size from the class path (an embedded
     * sprite) or a file; null when it is not there.
     */
    suspend fun loadRosterIcon(teamId: TeamId, sprite: SingleSprite, size: LogoSize): ImageBitmap? = withContext(Dispatchers.IO) {
        rosterIcons.getOrPut(teamId to size) {
            val bytes = if (sprite.embedded) IconFactory::class.java.classLoader.getResource(sprite.path)?.readBytes()
            else java.io.File(sprite.path).takeIf { it.isFile }?.readBytes()
            bytes?.let { Image.makeFromEncoded(it).toComposeImageBitmap() }
        }
    }
}

val ICON_FACTORY = IconFactory()
