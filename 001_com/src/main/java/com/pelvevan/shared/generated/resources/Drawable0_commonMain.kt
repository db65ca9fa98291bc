package com.pelvevan.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

// The chunk that ActualResourceCollectors collects first; it holds the drawable that the challenge
// preview names and no other chunk declares.
private const val MD: String = "composeResources/com.pelvevan.shared.generated.resources/"

internal val Res.drawable.challenge_default_pitch: DrawableResource by lazy {
    DrawableResource(
        id = "drawable:challenge_default_pitch",
        items = setOf(ResourceItem(setOf(), "${MD}drawable/challenge_default_pitch.png", -1, -1)),
    )
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
    map.put("challenge_default_pitch", Res.drawable.challenge_default_pitch)
}
