/*
 * Builds lookup tables that map a bare name to each generated resource, one table per kind, and
 * exposes them read-only as extension properties on Res. Only the drawable table is filled, by
 * passing its mutable map to the drawable collector; the string, string-array, plural and font
 * tables stay empty. Each table is built lazily, so its collector runs once, on the first read of
 * the matching property.
 */
@file:OptIn(InternalResourceApi::class)

package de.valvilor.maptools.converter.desktop.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Keys are bare names such as "area_selection", without the "drawable:" prefix that each resource
 * id carries.
 */
private val drawableResources: Map<String, DrawableResource> by lazy {
      val map = mutableMapOf<String, DrawableResource>()
      _collectMainDrawable0Resources(map)
      map
}

private val stringResources: Map<String, StringResource> by lazy {
      val map = mutableMapOf<String, StringResource>()
      
      map
}

private val stringArrayResources: Map<String, StringArrayResource> by lazy {
      val map = mutableMapOf<String, StringArrayResource>()
      
      map
}

private val pluralStringResources: Map<String, PluralStringResource> by lazy {
      val map = mutableMapOf<String, PluralStringResource>()
      
      map
}

private val fontResources: Map<String, FontResource> by lazy {
      val map = mutableMapOf<String, FontResource>()
      
      map
}

public val Res.allDrawableResources: Map<String, DrawableResource>
  get() = drawableResources

public val Res.allStringResources: Map<String, StringResource>
  get() = stringResources

public val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = stringArrayResources

public val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = pluralStringResources

public val Res.allFontResources: Map<String, FontResource>
  get() = fontResources
