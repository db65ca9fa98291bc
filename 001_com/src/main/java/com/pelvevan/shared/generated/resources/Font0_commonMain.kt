/*
 * Defines four font resources as lazily built extension properties on Res.font, each pointing at
 * one font file under a shared resource folder, and registers them by name into a map supplied by
 * the caller. A FontResource is only built the first time its property is read, so calling the
 * collector function creates all four at once.
 */
package com.pelvevan.shared.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This prefix matches the one Res.readBytes and Res.getUri add, so the font paths resolve under
 * the same folder.
 */
private const val MD: String = "composeResources/com.pelvevan.shared.generated.resources/"

@delegate:ResourceContentHash(1253240797)
internal val Res.font.NotoSansSymbols2_Regular: FontResource by lazy {
      FontResource(
        id = "font:NotoSansSymbols2_Regular",
        items = setOf(
          ResourceItem(setOf(), "${MD}font/NotoSansSymbols2-Regular.ttf", -1, -1),
        )
      )
  }

@delegate:ResourceContentHash(-952690006)
internal val Res.font.NotoSansSymbols_Bold: FontResource by lazy {
      FontResource(
        id = "font:NotoSansSymbols_Bold",
        items = setOf(
          ResourceItem(setOf(), "${MD}font/NotoSansSymbols-Bold.ttf", -1, -1),
        )
      )
  }

@delegate:ResourceContentHash(-1768139814)
internal val Res.font.NotoSansSymbols_Medium: FontResource by lazy {
      FontResource(
        id = "font:NotoSansSymbols_Medium",
        items = setOf(
          ResourceItem(setOf(), "${MD}font/NotoSansSymbols-Medium.ttf", -1, -1),
        )
      )
  }

@delegate:ResourceContentHash(1587533206)
internal val Res.font.trump_town_pro: FontResource by lazy {
      FontResource(
        id = "font:trump_town_pro",
        items = setOf(
          ResourceItem(setOf(), "${MD}font/trump_town_pro.otf", -1, -1),
        )
      )
  }

/**
 * Callers must opt in to InternalResourceApi to use this function.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Keys are the property names without the "font:" id prefix; put replaces any existing entry
  // with the same key.
  map.put("NotoSansSymbols2_Regular", Res.font.NotoSansSymbols2_Regular)
  map.put("NotoSansSymbols_Bold", Res.font.NotoSansSymbols_Bold)
  map.put("NotoSansSymbols_Medium", Res.font.NotoSansSymbols_Medium)
  map.put("trump_town_pro", Res.font.trump_town_pro)
}
