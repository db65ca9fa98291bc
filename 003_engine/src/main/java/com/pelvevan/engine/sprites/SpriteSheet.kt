package com.pelvevan.engine.sprites

/**
 * A sheet of player sprites (several frames in one image), named by the path of its image.
 */
data class SpriteSheet(val path: String) {
    companion object {
        fun ini(path: String): SpriteSheet = SpriteSheet(path)
    }
}
