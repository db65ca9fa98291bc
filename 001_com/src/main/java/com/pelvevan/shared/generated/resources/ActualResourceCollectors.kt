/*
 * Builds lookup maps from string keys to Compose resources, one for each resource kind, and fills
 * each one only on its first access through a lazy delegate. The drawable and font maps are filled
 * by collector functions, while the string, string-array and plural maps stay empty.
 */
package com.pelvevan.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * All four drawable collectors write into this one map before it is returned.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    val map: MutableMap<String, DrawableResource> = mutableMapOf()
    _collectCommonMainDrawable0Resources(map)
    _collectCommonMainDrawable1Resources(map)
    _collectCommonMainDrawable2Resources(map)
    _collectCommonMainDrawable3Resources(map)
    return@lazy map
}

/**
 * No collector runs here, so lookups in this map always miss.
 */
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    val map: MutableMap<String, StringResource> = mutableMapOf()
    return@lazy map
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    val map: MutableMap<String, StringArrayResource> = mutableMapOf()
    return@lazy map
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    val map: MutableMap<String, PluralStringResource> = mutableMapOf()
    return@lazy map
}

/**
 * A single font collector fills this map.
 */
internal val Res.allFontResources: Map<String, FontResource> by lazy {
    val map: MutableMap<String, FontResource> = mutableMapOf()
    _collectCommonMainFont0Resources(map)
    return@lazy map
}
