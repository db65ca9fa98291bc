/*
 * Declares each bundled PNG as a lazily created DrawableResource hung off Res.drawable, and
 * registers all five under their names through the collector that the drawable lookup table calls.
 * Each resource has exactly one item, and its path is the shared prefix MD joined with
 * drawable/<name>.png.
 */
@file:OptIn(InternalResourceApi::class)

package de.valvilor.maptools.converter.desktop.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Same text as Res.MD, so a path built here and Res.readBytes("drawable/map_source.png") point at
 * the same file.
 */
private const val MD: String = "composeResources/de.valvilor.maptools.converter.desktop.generated.resources/"

@ResourceContentHash(hash = 1342324448)
internal val Res.drawable.area_selection: DrawableResource
  by lazy {
    // The empty qualifier set makes this the only variant for every locale, theme and density. Its
    // path expands to
    // "composeResources/de.valvilor.maptools.converter.desktop.generated.resources/drawable/area_selection.png".
    DrawableResource(
      "drawable:area_selection",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/area_selection.png", -1, -1),
        )
    )
  }

@ResourceContentHash(hash = 1526075968)
internal val Res.drawable.content_layers: DrawableResource
  by lazy {
    DrawableResource(
      "drawable:content_layers",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/content_layers.png", -1, -1),
        )
    )
  }

@ResourceContentHash(hash = 2084725192)
internal val Res.drawable.export_data: DrawableResource
  by lazy {
    DrawableResource(
      "drawable:export_data",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/export_data.png", -1, -1),
        )
    )
  }

@ResourceContentHash(hash = 1045307584)
internal val Res.drawable.map_source: DrawableResource
  by lazy {
    DrawableResource(
      "drawable:map_source",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/map_source.png", -1, -1),
        )
    )
  }

@ResourceContentHash(hash = -859712725)
internal val Res.drawable.maptools_logo: DrawableResource
  by lazy {
    DrawableResource(
      "drawable:maptools_logo",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/maptools_logo.png", -1, -1),
        )
    )
  }

/**
 * Keys here drop the "drawable:" prefix of each resource id. A new drawable property that gets no
 * put here will not appear in Res.allDrawableResources.
 */
@InternalResourceApi
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each put reads a lazy property, so filling the map creates all five resource objects at once.
  map.put("area_selection", Res.drawable.area_selection)
  map.put("content_layers", Res.drawable.content_layers)
  map.put("export_data", Res.drawable.export_data)
  map.put("map_source", Res.drawable.map_source)
  map.put("maptools_logo", Res.drawable.maptools_logo)
}
