package com.pelvevan.engine.sprites

/**
 * A single image (e.g. a portrait), named by its path. [embedded] marks an image shipped with the
 * program rather than one fetched from outside.
 */
data class SingleSprite(val path: String, val embedded: Boolean = false) {
    companion object {
        fun ini(path: String): SingleSprite = SingleSprite(path)
        fun embedded(path: String): SingleSprite = SingleSprite(path, embedded = true)
    }
}
