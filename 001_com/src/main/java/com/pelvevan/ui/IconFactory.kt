package com.pelvevan.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.pelvevan.engine.model.Direction
import com.pelvevan.engine.model.PlayerId
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.sprites.SingleSprite
import androidx.compose.ui.graphics.painter.Painter
import com.pelvevan.engine.actions.BlockResult
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.engine.actions.DieResult
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvevan.ui.game.icons.DiceColor
import com.pelvevan.shared.generated.resources.Res
import com.pelvevan.shared.generated.resources.allDrawableResources
import com.pelvevan.shared.generated.resources.icons_sidebar_background_player_portrait
import com.pelvevan.ui.game.icons.LogoSize
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.imageResource
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface
import org.jetbrains.skia.Rect
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.painterResource

/**
 * The pictures of the game view, from the generated drawables and the rosters' sprites.
 */
class IconFactory {
    val ball: ImageBitmap by lazy {
        Image.makeFromEncoded(javaClass.classLoader.getResourceAsStream("composeResources/com.pelvevan.shared.generated.resources/drawable/icons_game_sball_30x30.png")!!.use { it.readAllBytes() })
            .toComposeImageBitmap()
    }
    private val directionNames = mapOf(
        Direction.UP to "north", Direction.UP_RIGHT to "northeast", Direction.RIGHT to "east", Direction.DOWN_RIGHT to "southeast",
        Direction.DOWN to "south", Direction.DOWN_LEFT to "southwest", Direction.LEFT to "west", Direction.UP_LEFT to "northwest",
    )
    private val rosterIcons = mutableMapOf<Pair<TeamId, LogoSize>, ImageBitmap>()

    /**
     * The push arrow towards [direction], filled when [hover]; null for a direction that is no
     * single step.
     */
    fun getDirection(direction: Direction, hover: Boolean): DrawableResource? =
        directionNames[direction]?.let { Res.allDrawableResources["icons_game_pb_$it" + if (hover) "_filled" else ""] }

    /**
     * The player's portrait; every player has the sidebar's portrait frame until rosters bring
     * their own.
     */
    @Composable
    fun getPlayerPortrait(playerId: PlayerId): ImageBitmap = imageResource(Res.drawable.icons_sidebar_background_player_portrait)

    /**
     * The team's logo from its sprite (on the class path when embedded, else a file), scaled to
     * [size] and kept for the next call.
     */
    suspend fun loadRosterIcon(teamId: TeamId, sprite: SingleSprite, size: LogoSize): ImageBitmap = rosterIcons[teamId to size]
        ?: withContext(Dispatchers.IO) {
            val bytes = if (sprite.embedded) {
                checkNotNull(javaClass.classLoader.getResourceAsStream(sprite.path)) { "No sprite ${sprite.path}" }.use { it.readAllBytes() }
            } else {
                File(sprite.path).readBytes()
            }
            val image = Image.makeFromEncoded(bytes)
            val surface = Surface.makeRasterN32Premul(size.pixels, size.pixels)
            surface.canvas.drawImageRect(image, Rect.makeWH(size.pixels.toFloat(), size.pixels.toFloat()))
            surface.makeImageSnapshot().toComposeImageBitmap()
        }.also { rosterIcons[teamId to size] = it }

    private fun drawable(name: String) =
        DrawableResource("drawable:$name", setOf(ResourceItem(setOf(), "composeResources/com.pelvevan.shared.generated.resources/drawable/$name.png", -1, -1)))

    private val blockDice = BlockResult.entries.associateWith { drawable("dice_block_${it.name.lowercase()}") }

    /**
     * A block die's face, one colour and word per result.
     */
    @Composable
    fun getDiceIcon(die: DBlockResult): Painter = painterResource(blockDice.getValue(die.blockResult))

    /**
     * The face of [die] in [color]: one solid square per kind of die, colour and value, the value
     * written on it.
     */
    @Composable
    fun getDiceIcon(die: DieResult, color: DiceColor): ImageBitmap =
        imageResource(drawable("dice_d${die.max}_${color.name.lowercase()}_${die.value}"))

    /** The size a die is shown at in a dialog: the dice with more sides a little bigger. */
    fun getDiceSizeDp(die: DieResult): Dp = if (die.max <= 6) 48.dp else 56.dp
}

val ICON_FACTORY = IconFactory()
