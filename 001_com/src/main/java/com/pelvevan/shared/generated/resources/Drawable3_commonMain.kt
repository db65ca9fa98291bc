/*
 * Declares a set of drawable resources as read-only extension properties on Res.drawable and adds
 * a function that registers them all in a caller-supplied map. Each property is backed by a lazy
 * delegate, so its DrawableResource is built on first read and reused after that. Each resource
 * carries an id of the form "drawable:<name>" and exactly one ResourceItem whose path is MD plus
 * "drawable/<name>.<ext>". The collector function reads every property in turn, so calling it
 * builds any resource not yet built and fills the map keyed by the bare name.
 */
package com.pelvevan.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared path prefix for every item below, so the directory is named once; for example the first
 * item resolves to
 * "composeResources/com.pelvevan.shared.generated.resources/drawable/almerex_icon_menu_minus.svg".
 */
private const val MD: String = "composeResources/com.pelvevan.shared.generated.resources/"

@delegate:ResourceContentHash(2126006458)
internal val Res.drawable.almerex_icon_menu_minus: DrawableResource by lazy {
      // The id keeps the "drawable:" prefix while the collector's map key drops it, so
      // "drawable:almerex_icon_menu_minus" here pairs with the key "almerex_icon_menu_minus"
      // below.
      DrawableResource(
    id = "drawable:almerex_icon_menu_minus",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_menu_minus.svg", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(-1999903043)
internal val Res.drawable.almerex_icon_menu_plus: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_icon_menu_plus",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_menu_plus.svg", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(-629743485)
internal val Res.drawable.almerex_icon_menu_settings: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_icon_menu_settings",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_menu_settings.svg", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(99435271)
internal val Res.drawable.almerex_icon_menu_undo: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_icon_menu_undo",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_menu_undo.svg", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(1313556063)
internal val Res.drawable.almerex_icon_pause: DrawableResource by lazy {
      // This item points at a .png file while the menu icons above point at .svg files; the
      // extension in the path is the only place the format is chosen, so renaming a file means
      // changing this string as well.
      DrawableResource(
    id = "drawable:almerex_icon_pause",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_pause.png", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(838793084)
internal val Res.drawable.almerex_icon_team_reroll: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_icon_team_reroll",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_team_reroll.png", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(-878620600)
internal val Res.drawable.almerex_icon_thumbs_up_large: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_icon_thumbs_up_large",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_thumbs_up_large.png", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(1166145975)
internal val Res.drawable.almerex_icon_thumbs_up_large_selected: DrawableResource by lazy {
      // The selected state is a separate resource with its own file rather than a variant of the
      // unselected one, so callers choose between the two properties themselves.
      DrawableResource(
    id = "drawable:almerex_icon_thumbs_up_large_selected",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_thumbs_up_large_selected.png", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(650037811)
internal val Res.drawable.almerex_icon_thumps_up_small: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_icon_thumps_up_small",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_thumps_up_small.svg", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(-1277893445)
internal val Res.drawable.almerex_icon_thumps_up_small_selected: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_icon_thumps_up_small_selected",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_thumps_up_small_selected.svg", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(907197711)
internal val Res.drawable.almerex_icon_trophy: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_icon_trophy",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_trophy.png", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(-1722020768)
internal val Res.drawable.almerex_icon_trophy_1st: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_icon_trophy_1st",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_trophy_1st.png", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(-604435272)
internal val Res.drawable.almerex_icon_trophy_disabled: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_icon_trophy_disabled",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_trophy_disabled.png", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(-1426163105)
internal val Res.drawable.almerex_inducement_apothercary: DrawableResource by lazy {
      // The property name, the id suffix and the file name must all match exactly as written; the
      // collector's key on the matching line below must match too, or a lookup by name misses this
      // entry.
      DrawableResource(
    id = "drawable:almerex_inducement_apothercary",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_inducement_apothercary.png", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(837909195)
internal val Res.drawable.almerex_inducement_keg: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_inducement_keg",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_inducement_keg.png", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(2116858434)
internal val Res.drawable.almerex_inducement_wandering_apothercary: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_inducement_wandering_apothercary",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_inducement_wandering_apothercary.png", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(181519768)
internal val Res.drawable.almerex_inducement_wizard: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_inducement_wizard",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_inducement_wizard.png", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(-1040193693)
internal val Res.drawable.almerex_skip_to_end: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_skip_to_end",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_skip_to_end.svg", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(-104963877)
internal val Res.drawable.almerex_skip_to_start: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_skip_to_start",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_skip_to_start.svg", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(445160272)
internal val Res.drawable.almerex_star_selected: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_star_selected",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_star_selected.png", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(1842244448)
internal val Res.drawable.almerex_star_unselected: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:almerex_star_unselected",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_star_unselected.png", -1, -1),
    )
)
    }

@delegate:ResourceContentHash(-584094406)
internal val Res.drawable.logo_fumbbl_small: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:logo_fumbbl_small",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_fumbbl_small.svg", -1, -1),
    )
)
    }

/**
 * Marked with the library's internal-API opt-in, so any caller must opt in as well. It adds these
 * 22 entries to the given map and returns nothing.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable3Resources(map: MutableMap<String, DrawableResource>) {
  // Each Res.drawable read below runs that property's lazy initializer the first time, so after
  // this function returns every resource in this file has been built.
  map.put("almerex_icon_menu_minus", Res.drawable.almerex_icon_menu_minus)
  map.put("almerex_icon_menu_plus", Res.drawable.almerex_icon_menu_plus)
  map.put("almerex_icon_menu_settings", Res.drawable.almerex_icon_menu_settings)
  map.put("almerex_icon_menu_undo", Res.drawable.almerex_icon_menu_undo)
  map.put("almerex_icon_pause", Res.drawable.almerex_icon_pause)
  map.put("almerex_icon_team_reroll", Res.drawable.almerex_icon_team_reroll)
  map.put("almerex_icon_thumbs_up_large", Res.drawable.almerex_icon_thumbs_up_large)
  // The split across two lines is layout only; the key and value follow the same name-to-property
  // rule as the single-line entries.
  map.put("almerex_icon_thumbs_up_large_selected",
      Res.drawable.almerex_icon_thumbs_up_large_selected)
  map.put("almerex_icon_thumps_up_small", Res.drawable.almerex_icon_thumps_up_small)
  map.put("almerex_icon_thumps_up_small_selected",
      Res.drawable.almerex_icon_thumps_up_small_selected)
  map.put("almerex_icon_trophy", Res.drawable.almerex_icon_trophy)
  map.put("almerex_icon_trophy_1st", Res.drawable.almerex_icon_trophy_1st)
  map.put("almerex_icon_trophy_disabled", Res.drawable.almerex_icon_trophy_disabled)
  map.put("almerex_inducement_apothercary", Res.drawable.almerex_inducement_apothercary)
  map.put("almerex_inducement_keg", Res.drawable.almerex_inducement_keg)
  map.put("almerex_inducement_wandering_apothercary",
      Res.drawable.almerex_inducement_wandering_apothercary)
  map.put("almerex_inducement_wizard", Res.drawable.almerex_inducement_wizard)
  map.put("almerex_skip_to_end", Res.drawable.almerex_skip_to_end)
  map.put("almerex_skip_to_start", Res.drawable.almerex_skip_to_start)
  map.put("almerex_star_selected", Res.drawable.almerex_star_selected)
  map.put("almerex_star_unselected", Res.drawable.almerex_star_unselected)
  // Last entry; a resource added above also needs a matching put here, or it stays reachable
  // through its property but absent from the map.
  map.put("logo_fumbbl_small", Res.drawable.logo_fumbbl_small)
}
