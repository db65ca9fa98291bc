package com.pelvevan.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import com.pelvevan.engine.actions.BlockResult
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.shared.generated.resources.Res
import com.pelvevan.shared.generated.resources.icons_game_sball_30x30
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.painterResource

/**
 * The pictures of the game view, from the generated drawables.
 */
class IconFactory {
    val ball: DrawableResource = Res.drawable.icons_game_sball_30x30

    private val blockDice = BlockResult.entries.associateWith {
        val name = "dice_block_${it.name.lowercase()}"
        DrawableResource("drawable:$name", setOf(ResourceItem(setOf(), "composeResources/com.pelvevan.shared.generated.resources/drawable/$name.png", -1, -1)))
    }

    /**
     * A block die's face, one colour and word per result.
     */
    @Composable
    fun getDiceIcon(die: DBlockResult): Painter = painterResource(blockDice.getValue(die.blockResult))
}

val ICON_FACTORY = IconFactory()
