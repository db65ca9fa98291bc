/*
 * Declares 100 images as lazily built DrawableResource values, each an extension property on
 * Res.drawable, and a function that enters every one of them into a caller-supplied map under its
 * plain name. Each value pairs an id of the form "drawable:<name>" with exactly one ResourceItem.
 * That item's path is MD, then "drawable/", then the name plus a .png or .gif extension. The
 * item's qualifier set is empty, so one image serves every locale, theme and density. Nothing is
 * built until a property is first read, and calling the collector reads all 100, which builds them
 * together.
 */
package com.pelvevan.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Every ResourceItem path below starts with this prefix, followed directly by "drawable/". The
 * trailing slash matters: without it, the prefix and "drawable/" would run together into one
 * directory name. Example: for icons_cursors_curblock the full path is
 * "composeResources/com.pelvevan.shared.generated.resources/drawable/icons_cursors_curblock.gif".
 * If the resource directory moves, only this value has to change, not the 100 paths.
 */
private const val MD: String = "composeResources/com.pelvevan.shared.generated.resources/"

/**
 * The annotation only attaches an integer to the property. The by lazy delegate runs its block on
 * the first read and caches what it returns. Kotlin's default lazy mode is synchronized, so two
 * threads reading at once still get one shared DrawableResource, and every later read returns that
 * same object.
 */
@ResourceContentHash(hash = 1209272864)
internal val Res.drawable.icons_animation_prayer_prayer_knuckle_dusters: DrawableResource by 
        lazy { 
      // The id is "drawable:" followed by the same name used as the property name and as the key
      // in _collectCommonMainDrawable1Resources, here
      // "drawable:icons_animation_prayer_prayer_knuckle_dusters", so a rename must change all
      // three together. The set holds a single ResourceItem with an empty qualifier set, so there
      // is no variant to choose instead. The trailing -1, -1 are the item's offset and size
      // arguments, and all 100 entries pass this same pair.
      DrawableResource(
      "drawable:icons_animation_prayer_prayer_knuckle_dusters",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_prayer_prayer_knuckle_dusters.png", -1, -1),
    )
)
    }

/**
 * The eight prayer entries, from knuckle_dusters to under_scrutiny, differ only in the name
 * repeated in property, id and path, plus the annotation value. Adding a ninth means copying one
 * block and also adding a matching map.put in the collector; otherwise the new resource is
 * reachable by property but not by name.
 */
@ResourceContentHash(hash = 337543553)
internal val Res.drawable.icons_animation_prayer_prayer_moles_under_the_pitch: DrawableResource by 
        lazy { 
      // The id stops at the name while the path adds .png, and the extension appears nowhere else.
      // Switching this image to another format therefore means editing only this path string,
      // while the id and the map key stay unchanged.
      DrawableResource(
      "drawable:icons_animation_prayer_prayer_moles_under_the_pitch",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_prayer_prayer_moles_under_the_pitch.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -431551153)
internal val Res.drawable.icons_animation_prayer_prayer_necessary_violence: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_prayer_prayer_necessary_violence",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_prayer_prayer_necessary_violence.png", -1, -1),
    )
)
    }

/**
 * Every declaration here is internal, so
 * Res.drawable.icons_animation_prayer_prayer_perfect_passing can be read from anywhere in the same
 * module but not from other modules.
 */
@ResourceContentHash(hash = 1311745246)
internal val Res.drawable.icons_animation_prayer_prayer_perfect_passing: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_prayer_prayer_perfect_passing",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_prayer_prayer_perfect_passing.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -529649108)
internal val Res.drawable.icons_animation_prayer_prayer_stiletto: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_prayer_prayer_stiletto",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_prayer_prayer_stiletto.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1729151349)
internal val Res.drawable.icons_animation_prayer_prayer_throw_a_rock: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_prayer_prayer_throw_a_rock",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_prayer_prayer_throw_a_rock.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1491581905)
internal val Res.drawable.icons_animation_prayer_prayer_treacherous_trapdoor: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_prayer_prayer_treacherous_trapdoor",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_prayer_prayer_treacherous_trapdoor.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -471141751)
internal val Res.drawable.icons_animation_prayer_prayer_under_scrutiny: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_prayer_prayer_under_scrutiny",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_prayer_prayer_under_scrutiny.png", -1, -1),
    )
)
    }

/**
 * The trickster frames come in three numbered runs, explosion1 to 2, glow1 to 4 and smoke1 to 4,
 * with no zero padding. A key assembled at run time must match these spellings exactly. For
 * example, "icons_animation_trickster_smoke" + 3 gives "icons_animation_trickster_smoke3", while +
 * 5 gives a name with no property and no map entry.
 */
@ResourceContentHash(hash = -430755913)
internal val Res.drawable.icons_animation_trickster_explosion1: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_trickster_explosion1",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_trickster_explosion1.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1496137371)
internal val Res.drawable.icons_animation_trickster_explosion2: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_trickster_explosion2",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_trickster_explosion2.png", -1, -1),
    )
)
    }

/**
 * The hash value -634512548 appears again on icons_animation_zap_zap_12. Three more pairs also
 * share values: glow2 with zap_11, glow3 with zap_10 and glow4 with zap_09, which matches the four
 * glows to the last four zaps in reverse order. Their ids and paths still differ, so each pair
 * stays two separate resources and two separate map entries.
 */
@ResourceContentHash(hash = -634512548)
internal val Res.drawable.icons_animation_trickster_glow1: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_trickster_glow1",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_trickster_glow1.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1920724310)
internal val Res.drawable.icons_animation_trickster_glow2: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_trickster_glow2",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_trickster_glow2.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1226183427)
internal val Res.drawable.icons_animation_trickster_glow3: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_trickster_glow3",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_trickster_glow3.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -852427575)
internal val Res.drawable.icons_animation_trickster_glow4: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_trickster_glow4",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_trickster_glow4.png", -1, -1),
    )
)
    }

/**
 * The smoke frames are numbered 1 to 4 like the glow frames, but none of their hash values recurs
 * elsewhere; among the trickster entries only the glows share values with the zaps.
 */
@ResourceContentHash(hash = 480385581)
internal val Res.drawable.icons_animation_trickster_smoke1: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_trickster_smoke1",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_trickster_smoke1.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 896795989)
internal val Res.drawable.icons_animation_trickster_smoke2: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_trickster_smoke2",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_trickster_smoke2.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1824850765)
internal val Res.drawable.icons_animation_trickster_smoke3: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_trickster_smoke3",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_trickster_smoke3.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1343374438)
internal val Res.drawable.icons_animation_trickster_smoke4: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_trickster_smoke4",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_trickster_smoke4.png", -1, -1),
    )
)
    }

/**
 * The zap frames run from 01 to 12 with two-digit suffixes, unlike the single-digit trickster
 * frames. A key built from an integer therefore needs zero padding. Frame 5 is
 * "icons_animation_zap_zap_05", and "icons_animation_zap_zap_5" matches nothing here.
 */
@ResourceContentHash(hash = -1929905258)
internal val Res.drawable.icons_animation_zap_zap_01: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_zap_zap_01",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_zap_zap_01.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1683067785)
internal val Res.drawable.icons_animation_zap_zap_02: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_zap_zap_02",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_zap_zap_02.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1274277655)
internal val Res.drawable.icons_animation_zap_zap_03: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_zap_zap_03",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_zap_zap_03.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1548663165)
internal val Res.drawable.icons_animation_zap_zap_04: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_zap_zap_04",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_zap_zap_04.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 550853487)
internal val Res.drawable.icons_animation_zap_zap_05: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_zap_zap_05",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_zap_zap_05.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1818299719)
internal val Res.drawable.icons_animation_zap_zap_06: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_zap_zap_06",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_zap_zap_06.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1908641548)
internal val Res.drawable.icons_animation_zap_zap_07: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_zap_zap_07",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_zap_zap_07.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1241990472)
internal val Res.drawable.icons_animation_zap_zap_08: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_zap_zap_08",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_zap_zap_08.png", -1, -1),
    )
)
    }

/**
 * Carries the same hash value as icons_animation_trickster_glow4; the note at glow1 lists the full
 * pairing.
 */
@ResourceContentHash(hash = -852427575)
internal val Res.drawable.icons_animation_zap_zap_09: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_zap_zap_09",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_zap_zap_09.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1226183427)
internal val Res.drawable.icons_animation_zap_zap_10: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_zap_zap_10",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_zap_zap_10.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1920724310)
internal val Res.drawable.icons_animation_zap_zap_11: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_zap_zap_11",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_zap_zap_11.png", -1, -1),
    )
)
    }

/**
 * zap_12 is the last zap frame, so a loop over 1..12 with zero padding finds every frame, and 13
 * finds none.
 */
@ResourceContentHash(hash = -634512548)
internal val Res.drawable.icons_animation_zap_zap_12: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_animation_zap_zap_12",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_animation_zap_zap_12.png", -1, -1),
    )
)
    }

/**
 * Both augment entries keep the _32 suffix in name, id and path. Black and white are separate
 * resources with their own paths, not variants picked by a qualifier, since each item's qualifier
 * set is empty.
 */
@ResourceContentHash(hash = -523208388)
internal val Res.drawable.icons_augments_sweet_black_32: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_augments_sweet_black_32",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_augments_sweet_black_32.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -2119207473)
internal val Res.drawable.icons_augments_sweet_white_32: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_augments_sweet_white_32",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_augments_sweet_white_32.png", -1, -1),
    )
)
    }

/**
 * The bloodspot names carry case-sensitive prefixes as they stand: BH, KO, RIP, SI and none, with
 * 4, 6, 5, 4 and 4 numbered entries. Map keys are compared as exact strings, so
 * "icons_bloodspots_kobloodspot1" misses. A number beyond a group's count, such as BHbloodspot5,
 * also has no entry.
 */
@ResourceContentHash(hash = -2050282440)
internal val Res.drawable.icons_bloodspots_BHbloodspot1: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_BHbloodspot1",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_BHbloodspot1.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1694668268)
internal val Res.drawable.icons_bloodspots_BHbloodspot2: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_BHbloodspot2",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_BHbloodspot2.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 884429593)
internal val Res.drawable.icons_bloodspots_BHbloodspot3: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_BHbloodspot3",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_BHbloodspot3.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1672457847)
internal val Res.drawable.icons_bloodspots_BHbloodspot4: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_BHbloodspot4",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_BHbloodspot4.png", -1, -1),
    )
)
    }

/**
 * The KO group runs from 1 to 6 with no gap, and each of its six entries has a different hash
 * value.
 */
@ResourceContentHash(hash = -2039908451)
internal val Res.drawable.icons_bloodspots_KObloodspot1: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_KObloodspot1",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_KObloodspot1.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 948862340)
internal val Res.drawable.icons_bloodspots_KObloodspot2: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_KObloodspot2",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_KObloodspot2.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -483294003)
internal val Res.drawable.icons_bloodspots_KObloodspot3: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_KObloodspot3",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_KObloodspot3.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 613202399)
internal val Res.drawable.icons_bloodspots_KObloodspot4: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_KObloodspot4",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_KObloodspot4.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 53614389)
internal val Res.drawable.icons_bloodspots_KObloodspot5: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_KObloodspot5",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_KObloodspot5.png", -1, -1),
    )
)
    }

/**
 * KObloodspot6 is the highest-numbered bloodspot; KO is the only group that reaches six.
 */
@ResourceContentHash(hash = -1389893619)
internal val Res.drawable.icons_bloodspots_KObloodspot6: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_KObloodspot6",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_KObloodspot6.png", -1, -1),
    )
)
    }

/**
 * The RIP group stops at 5, one short of KO and one past BH and SI.
 */
@ResourceContentHash(hash = -718119285)
internal val Res.drawable.icons_bloodspots_RIPbloodspot1: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_RIPbloodspot1",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_RIPbloodspot1.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -951059140)
internal val Res.drawable.icons_bloodspots_RIPbloodspot2: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_RIPbloodspot2",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_RIPbloodspot2.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1978995614)
internal val Res.drawable.icons_bloodspots_RIPbloodspot3: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_RIPbloodspot3",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_RIPbloodspot3.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 449425784)
internal val Res.drawable.icons_bloodspots_RIPbloodspot4: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_RIPbloodspot4",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_RIPbloodspot4.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1323721118)
internal val Res.drawable.icons_bloodspots_RIPbloodspot5: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_RIPbloodspot5",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_RIPbloodspot5.png", -1, -1),
    )
)
    }

/**
 * SI has four entries, the same count as BH and the unprefixed group that follows.
 */
@ResourceContentHash(hash = 2114676900)
internal val Res.drawable.icons_bloodspots_SIbloodspot1: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_SIbloodspot1",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_SIbloodspot1.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1733814362)
internal val Res.drawable.icons_bloodspots_SIbloodspot2: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_SIbloodspot2",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_SIbloodspot2.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -402836801)
internal val Res.drawable.icons_bloodspots_SIbloodspot3: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_SIbloodspot3",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_SIbloodspot3.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1750661130)
internal val Res.drawable.icons_bloodspots_SIbloodspot4: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_SIbloodspot4",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_SIbloodspot4.png", -1, -1),
    )
)
    }

/**
 * The unprefixed bloodspots put "bloodspot" straight after "icons_bloodspots_", as in
 * "icons_bloodspots_bloodspot1". This makes their keys the shortest in the group.
 */
@ResourceContentHash(hash = 1294773771)
internal val Res.drawable.icons_bloodspots_bloodspot1: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_bloodspot1",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_bloodspot1.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1198809863)
internal val Res.drawable.icons_bloodspots_bloodspot2: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_bloodspot2",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_bloodspot2.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 793984908)
internal val Res.drawable.icons_bloodspots_bloodspot3: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_bloodspot3",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_bloodspot3.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1147139730)
internal val Res.drawable.icons_bloodspots_bloodspot4: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_bloodspot4",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_bloodspot4.png", -1, -1),
    )
)
    }

/**
 * The crater images share the icons_bloodspots_ prefix. Bomb has three numbered variants, while
 * fireball and lightning each have a single unnumbered image, so only the bomb entries can be
 * picked by appending a number.
 */
@ResourceContentHash(hash = -1418828710)
internal val Res.drawable.icons_bloodspots_crater_bomb1: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_crater_bomb1",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_crater_bomb1.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1032494784)
internal val Res.drawable.icons_bloodspots_crater_bomb2: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_crater_bomb2",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_crater_bomb2.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 48669735)
internal val Res.drawable.icons_bloodspots_crater_bomb3: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_crater_bomb3",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_crater_bomb3.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1477613592)
internal val Res.drawable.icons_bloodspots_crater_fireball: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_crater_fireball",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_crater_fireball.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 897244739)
internal val Res.drawable.icons_bloodspots_crater_lightning: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_bloodspots_crater_lightning",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_bloodspots_crater_lightning.png", -1, -1),
    )
)
    }

/**
 * The 24 cursor entries mix .png and .gif images: curbeerbomb, curblade and curblastin are .png,
 * while curblock below is the first .gif. The extension is part of the path only, so the id of a
 * DrawableResource does not tell its format.
 */
@ResourceContentHash(hash = -724854184)
internal val Res.drawable.icons_cursors_curbeerbomb: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curbeerbomb",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curbeerbomb.png", -1, -1),
    )
)
    }

/**
 * curblade is .png and has no curinvalid counterpart among these resources.
 */
@ResourceContentHash(hash = -1645736888)
internal val Res.drawable.icons_cursors_curblade: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curblade",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curblade.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 281213214)
internal val Res.drawable.icons_cursors_curblastin: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curblastin",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curblastin.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1465453365)
internal val Res.drawable.icons_cursors_curblock: DrawableResource by 
        lazy { 
      // curblock is the first .gif among the cursors. Its path must name the format the image
      // really has on disk, since the path is used exactly as written.
      DrawableResource(
      "drawable:icons_cursors_curblock",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curblock.gif", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1160134720)
internal val Res.drawable.icons_cursors_curbomb: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curbomb",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curbomb.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1902334970)
internal val Res.drawable.icons_cursors_curdodge: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curdodge",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curdodge.gif", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1753192469)
internal val Res.drawable.icons_cursors_curfoul: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curfoul",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curfoul.gif", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1126466059)
internal val Res.drawable.icons_cursors_curfurious: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curfurious",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curfurious.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -62807761)
internal val Res.drawable.icons_cursors_curgaze: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curgaze",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curgaze.gif", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1695954201)
internal val Res.drawable.icons_cursors_curgfi: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curgfi",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curgfi.gif", -1, -1),
    )
)
    }

/**
 * curgfidodge is its own name with its own key and path; curgfi, curdodge and curgfidodge are all
 * .gif.
 */
@ResourceContentHash(hash = 959865403)
internal val Res.drawable.icons_cursors_curgfidodge: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curgfidodge",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curgfidodge.gif", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 2040385297)
internal val Res.drawable.icons_cursors_curhitandrun: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curhitandrun",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curhitandrun.gif", -1, -1),
    )
)
    }

/**
 * Eight cursors have a curinvalid counterpart: beerbomb, blastin, block, furious, gaze, hitandrun,
 * raid and trickster. Each counterpart uses the same extension as its partner; for example,
 * curinvalidblock and curblock are both .gif. Blade, bomb, dodge, foul, gfi, gfidodge, move and
 * pass have none, so "icons_cursors_curinvalid" + "move" finds no entry.
 */
@ResourceContentHash(hash = 439847386)
internal val Res.drawable.icons_cursors_curinvalidbeerbomb: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curinvalidbeerbomb",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curinvalidbeerbomb.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1592807278)
internal val Res.drawable.icons_cursors_curinvalidblastin: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curinvalidblastin",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curinvalidblastin.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -784671348)
internal val Res.drawable.icons_cursors_curinvalidblock: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curinvalidblock",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curinvalidblock.gif", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -347975376)
internal val Res.drawable.icons_cursors_curinvalidfurious: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curinvalidfurious",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curinvalidfurious.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -137420487)
internal val Res.drawable.icons_cursors_curinvalidgaze: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curinvalidgaze",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curinvalidgaze.gif", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -2001352763)
internal val Res.drawable.icons_cursors_curinvalidhitandrun: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curinvalidhitandrun",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curinvalidhitandrun.gif", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 1145369477)
internal val Res.drawable.icons_cursors_curinvalidraid: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curinvalidraid",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curinvalidraid.png", -1, -1),
    )
)
    }

/**
 * Shares the hash value -347975376 with icons_cursors_curinvalidfurious, just as curtrickster
 * shares -1126466059 with curfurious. The ids and paths differ, so both pairs remain separate
 * resources and separate map entries.
 */
@ResourceContentHash(hash = -347975376)
internal val Res.drawable.icons_cursors_curinvalidtrickster: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curinvalidtrickster",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curinvalidtrickster.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 452639067)
internal val Res.drawable.icons_cursors_curmove: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curmove",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curmove.gif", -1, -1),
    )
)
    }

/**
 * curpass is .png and, like curmove before it, has no curinvalid counterpart.
 */
@ResourceContentHash(hash = 159871668)
internal val Res.drawable.icons_cursors_curpass: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curpass",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curpass.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -81595445)
internal val Res.drawable.icons_cursors_curraid: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curraid",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curraid.png", -1, -1),
    )
)
    }

/**
 * Last cursor entry; its hash value matches curfurious, mirroring the curinvalidtrickster and
 * curinvalidfurious pair.
 */
@ResourceContentHash(hash = -1126466059)
internal val Res.drawable.icons_cursors_curtrickster: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_cursors_curtrickster",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_cursors_curtrickster.png", -1, -1),
    )
)
    }

/**
 * The 16 decoration entries mix formats. The seven block entries, plus out_of_bounds and prone,
 * point to .gif images, while bloodlust through hypnotized point to .png images.
 */
@ResourceContentHash(hash = -1631479895)
internal val Res.drawable.icons_decorations_block1d: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_block1d",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_block1d.gif", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 263637555)
internal val Res.drawable.icons_decorations_block2d: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_block2d",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_block2d.gif", -1, -1),
    )
)
    }

/**
 * block2dagainst and block3dagainst add "against" to block2d and block3d. block1d has no such
 * form, so "icons_decorations_block1d" + "against" has no entry.
 */
@ResourceContentHash(hash = 1496328462)
internal val Res.drawable.icons_decorations_block2dagainst: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_block2dagainst",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_block2dagainst.gif", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1085191095)
internal val Res.drawable.icons_decorations_block3d: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_block3d",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_block3d.gif", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -131835457)
internal val Res.drawable.icons_decorations_block3dagainst: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_block3dagainst",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_block3dagainst.gif", -1, -1),
    )
)
    }

/**
 * block_away and block_home put an underscore before their suffix, unlike block2dagainst, so each
 * spelling must be matched exactly.
 */
@ResourceContentHash(hash = -2084435357)
internal val Res.drawable.icons_decorations_block_away: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_block_away",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_block_away.gif", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1895627377)
internal val Res.drawable.icons_decorations_block_home: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_block_home",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_block_home.gif", -1, -1),
    )
)
    }

/**
 * bloodlust starts the run of seven .png decorations that lasts through hypnotized.
 */
@ResourceContentHash(hash = 746144242)
internal val Res.drawable.icons_decorations_bloodlust: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_bloodlust",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_bloodlust.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 2012258319)
internal val Res.drawable.icons_decorations_checkIcon_green: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_checkIcon_green",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_checkIcon_green.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1004814526)
internal val Res.drawable.icons_decorations_confused: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_confused",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_confused.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 956274848)
internal val Res.drawable.icons_decorations_holdball: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_holdball",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_holdball.png", -1, -1),
    )
)
    }

/**
 * holdball_fumblerooski is a separate entry from holdball, not a variant of it. Both have empty
 * qualifier sets, so nothing switches between them automatically.
 */
@ResourceContentHash(hash = 1381967407)
internal val Res.drawable.icons_decorations_holdball_fumblerooski: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_holdball_fumblerooski",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_holdball_fumblerooski.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = 205804360)
internal val Res.drawable.icons_decorations_holdbomb: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_holdbomb",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_holdbomb.png", -1, -1),
    )
)
    }

@ResourceContentHash(hash = -1216406772)
internal val Res.drawable.icons_decorations_hypnotized: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_hypnotized",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_hypnotized.png", -1, -1),
    )
)
    }

/**
 * out_of_bounds goes back to .gif after the .png run, as does prone below.
 */
@ResourceContentHash(hash = -237742003)
internal val Res.drawable.icons_decorations_out_of_bounds: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_out_of_bounds",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_out_of_bounds.gif", -1, -1),
    )
)
    }

/**
 * Last of the 100 properties; the collector's final put refers to it.
 */
@ResourceContentHash(hash = 245817172)
internal val Res.drawable.icons_decorations_prone: DrawableResource by 
        lazy { 
      DrawableResource(
      "drawable:icons_decorations_prone",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/icons_decorations_prone.gif", -1, -1),
    )
)
    }

/**
 * InternalResourceApi is the resources library's opt-in marker, so any caller of this function
 * must opt in. The function takes a map owned by the caller, returns nothing and only adds
 * entries. On an empty map it leaves 100 entries. Where a key is already present, put replaces its
 * value and the old value is discarded.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable1Resources(map: MutableMap<String, DrawableResource>) {
  // Passing Res.drawable.icons_animation_prayer_prayer_knuckle_dusters as the argument reads the
  // property, which runs its lazy block. After this function returns, every property has therefore
  // been built once, and later direct reads reuse those same instances.
  map.put("icons_animation_prayer_prayer_knuckle_dusters", Res.drawable.icons_animation_prayer_prayer_knuckle_dusters)
  map.put("icons_animation_prayer_prayer_moles_under_the_pitch", Res.drawable.icons_animation_prayer_prayer_moles_under_the_pitch)
  map.put("icons_animation_prayer_prayer_necessary_violence", Res.drawable.icons_animation_prayer_prayer_necessary_violence)
  map.put("icons_animation_prayer_prayer_perfect_passing", Res.drawable.icons_animation_prayer_prayer_perfect_passing)
  map.put("icons_animation_prayer_prayer_stiletto", Res.drawable.icons_animation_prayer_prayer_stiletto)
  map.put("icons_animation_prayer_prayer_throw_a_rock", Res.drawable.icons_animation_prayer_prayer_throw_a_rock)
  map.put("icons_animation_prayer_prayer_treacherous_trapdoor", Res.drawable.icons_animation_prayer_prayer_treacherous_trapdoor)
  map.put("icons_animation_prayer_prayer_under_scrutiny", Res.drawable.icons_animation_prayer_prayer_under_scrutiny)
  // Each key equals the resource's id without the "drawable:" prefix, for example
  // "icons_animation_trickster_explosion1" for "drawable:icons_animation_trickster_explosion1".
  // This line is the only link between the name string and its property, so a typo in a key makes
  // the resource unreachable by name without any error.
  map.put("icons_animation_trickster_explosion1", Res.drawable.icons_animation_trickster_explosion1)
  map.put("icons_animation_trickster_explosion2", Res.drawable.icons_animation_trickster_explosion2)
  map.put("icons_animation_trickster_glow1", Res.drawable.icons_animation_trickster_glow1)
  map.put("icons_animation_trickster_glow2", Res.drawable.icons_animation_trickster_glow2)
  map.put("icons_animation_trickster_glow3", Res.drawable.icons_animation_trickster_glow3)
  map.put("icons_animation_trickster_glow4", Res.drawable.icons_animation_trickster_glow4)
  map.put("icons_animation_trickster_smoke1", Res.drawable.icons_animation_trickster_smoke1)
  map.put("icons_animation_trickster_smoke2", Res.drawable.icons_animation_trickster_smoke2)
  map.put("icons_animation_trickster_smoke3", Res.drawable.icons_animation_trickster_smoke3)
  map.put("icons_animation_trickster_smoke4", Res.drawable.icons_animation_trickster_smoke4)
  // Keys keep the zero-padded zap suffixes 01 to 09, so a lookup of "icons_animation_zap_zap_1"
  // returns null from the map.
  map.put("icons_animation_zap_zap_01", Res.drawable.icons_animation_zap_zap_01)
  map.put("icons_animation_zap_zap_02", Res.drawable.icons_animation_zap_zap_02)
  map.put("icons_animation_zap_zap_03", Res.drawable.icons_animation_zap_zap_03)
  map.put("icons_animation_zap_zap_04", Res.drawable.icons_animation_zap_zap_04)
  map.put("icons_animation_zap_zap_05", Res.drawable.icons_animation_zap_zap_05)
  map.put("icons_animation_zap_zap_06", Res.drawable.icons_animation_zap_zap_06)
  map.put("icons_animation_zap_zap_07", Res.drawable.icons_animation_zap_zap_07)
  map.put("icons_animation_zap_zap_08", Res.drawable.icons_animation_zap_zap_08)
  map.put("icons_animation_zap_zap_09", Res.drawable.icons_animation_zap_zap_09)
  map.put("icons_animation_zap_zap_10", Res.drawable.icons_animation_zap_zap_10)
  map.put("icons_animation_zap_zap_11", Res.drawable.icons_animation_zap_zap_11)
  map.put("icons_animation_zap_zap_12", Res.drawable.icons_animation_zap_zap_12)
  // Entries are put in the same order as the declarations above. A map that keeps insertion order,
  // such as a LinkedHashMap, iterates them in this order; other maps give no order guarantee.
  map.put("icons_augments_sweet_black_32", Res.drawable.icons_augments_sweet_black_32)
  map.put("icons_augments_sweet_white_32", Res.drawable.icons_augments_sweet_white_32)
  // The BH, KO, RIP and SI keys keep their uppercase prefixes exactly as the property names do.
  map.put("icons_bloodspots_BHbloodspot1", Res.drawable.icons_bloodspots_BHbloodspot1)
  map.put("icons_bloodspots_BHbloodspot2", Res.drawable.icons_bloodspots_BHbloodspot2)
  map.put("icons_bloodspots_BHbloodspot3", Res.drawable.icons_bloodspots_BHbloodspot3)
  map.put("icons_bloodspots_BHbloodspot4", Res.drawable.icons_bloodspots_BHbloodspot4)
  map.put("icons_bloodspots_KObloodspot1", Res.drawable.icons_bloodspots_KObloodspot1)
  map.put("icons_bloodspots_KObloodspot2", Res.drawable.icons_bloodspots_KObloodspot2)
  map.put("icons_bloodspots_KObloodspot3", Res.drawable.icons_bloodspots_KObloodspot3)
  map.put("icons_bloodspots_KObloodspot4", Res.drawable.icons_bloodspots_KObloodspot4)
  map.put("icons_bloodspots_KObloodspot5", Res.drawable.icons_bloodspots_KObloodspot5)
  map.put("icons_bloodspots_KObloodspot6", Res.drawable.icons_bloodspots_KObloodspot6)
  map.put("icons_bloodspots_RIPbloodspot1", Res.drawable.icons_bloodspots_RIPbloodspot1)
  map.put("icons_bloodspots_RIPbloodspot2", Res.drawable.icons_bloodspots_RIPbloodspot2)
  map.put("icons_bloodspots_RIPbloodspot3", Res.drawable.icons_bloodspots_RIPbloodspot3)
  map.put("icons_bloodspots_RIPbloodspot4", Res.drawable.icons_bloodspots_RIPbloodspot4)
  map.put("icons_bloodspots_RIPbloodspot5", Res.drawable.icons_bloodspots_RIPbloodspot5)
  map.put("icons_bloodspots_SIbloodspot1", Res.drawable.icons_bloodspots_SIbloodspot1)
  map.put("icons_bloodspots_SIbloodspot2", Res.drawable.icons_bloodspots_SIbloodspot2)
  map.put("icons_bloodspots_SIbloodspot3", Res.drawable.icons_bloodspots_SIbloodspot3)
  map.put("icons_bloodspots_SIbloodspot4", Res.drawable.icons_bloodspots_SIbloodspot4)
  map.put("icons_bloodspots_bloodspot1", Res.drawable.icons_bloodspots_bloodspot1)
  map.put("icons_bloodspots_bloodspot2", Res.drawable.icons_bloodspots_bloodspot2)
  map.put("icons_bloodspots_bloodspot3", Res.drawable.icons_bloodspots_bloodspot3)
  map.put("icons_bloodspots_bloodspot4", Res.drawable.icons_bloodspots_bloodspot4)
  // Only the crater_bomb keys carry numbers, 1 to 3; crater_fireball and crater_lightning are
  // single keys.
  map.put("icons_bloodspots_crater_bomb1", Res.drawable.icons_bloodspots_crater_bomb1)
  map.put("icons_bloodspots_crater_bomb2", Res.drawable.icons_bloodspots_crater_bomb2)
  map.put("icons_bloodspots_crater_bomb3", Res.drawable.icons_bloodspots_crater_bomb3)
  map.put("icons_bloodspots_crater_fireball", Res.drawable.icons_bloodspots_crater_fireball)
  map.put("icons_bloodspots_crater_lightning", Res.drawable.icons_bloodspots_crater_lightning)
  // The cursor keys run from curbeerbomb to curtrickster, 24 puts in all, with the eight
  // curinvalid keys between curhitandrun and curmove.
  map.put("icons_cursors_curbeerbomb", Res.drawable.icons_cursors_curbeerbomb)
  map.put("icons_cursors_curblade", Res.drawable.icons_cursors_curblade)
  map.put("icons_cursors_curblastin", Res.drawable.icons_cursors_curblastin)
  map.put("icons_cursors_curblock", Res.drawable.icons_cursors_curblock)
  map.put("icons_cursors_curbomb", Res.drawable.icons_cursors_curbomb)
  map.put("icons_cursors_curdodge", Res.drawable.icons_cursors_curdodge)
  map.put("icons_cursors_curfoul", Res.drawable.icons_cursors_curfoul)
  map.put("icons_cursors_curfurious", Res.drawable.icons_cursors_curfurious)
  map.put("icons_cursors_curgaze", Res.drawable.icons_cursors_curgaze)
  map.put("icons_cursors_curgfi", Res.drawable.icons_cursors_curgfi)
  map.put("icons_cursors_curgfidodge", Res.drawable.icons_cursors_curgfidodge)
  map.put("icons_cursors_curhitandrun", Res.drawable.icons_cursors_curhitandrun)
  // Keys hold no extension, so the .png and .gif curinvalid entries look alike here; only their
  // paths show the format.
  map.put("icons_cursors_curinvalidbeerbomb", Res.drawable.icons_cursors_curinvalidbeerbomb)
  map.put("icons_cursors_curinvalidblastin", Res.drawable.icons_cursors_curinvalidblastin)
  map.put("icons_cursors_curinvalidblock", Res.drawable.icons_cursors_curinvalidblock)
  map.put("icons_cursors_curinvalidfurious", Res.drawable.icons_cursors_curinvalidfurious)
  map.put("icons_cursors_curinvalidgaze", Res.drawable.icons_cursors_curinvalidgaze)
  map.put("icons_cursors_curinvalidhitandrun", Res.drawable.icons_cursors_curinvalidhitandrun)
  map.put("icons_cursors_curinvalidraid", Res.drawable.icons_cursors_curinvalidraid)
  map.put("icons_cursors_curinvalidtrickster", Res.drawable.icons_cursors_curinvalidtrickster)
  map.put("icons_cursors_curmove", Res.drawable.icons_cursors_curmove)
  map.put("icons_cursors_curpass", Res.drawable.icons_cursors_curpass)
  map.put("icons_cursors_curraid", Res.drawable.icons_cursors_curraid)
  map.put("icons_cursors_curtrickster", Res.drawable.icons_cursors_curtrickster)
  // The 16 decoration keys close the map, filling entries 85 to 100 of the 100 put calls.
  map.put("icons_decorations_block1d", Res.drawable.icons_decorations_block1d)
  map.put("icons_decorations_block2d", Res.drawable.icons_decorations_block2d)
  map.put("icons_decorations_block2dagainst", Res.drawable.icons_decorations_block2dagainst)
  map.put("icons_decorations_block3d", Res.drawable.icons_decorations_block3d)
  map.put("icons_decorations_block3dagainst", Res.drawable.icons_decorations_block3dagainst)
  map.put("icons_decorations_block_away", Res.drawable.icons_decorations_block_away)
  map.put("icons_decorations_block_home", Res.drawable.icons_decorations_block_home)
  map.put("icons_decorations_bloodlust", Res.drawable.icons_decorations_bloodlust)
  map.put("icons_decorations_checkIcon_green", Res.drawable.icons_decorations_checkIcon_green)
  map.put("icons_decorations_confused", Res.drawable.icons_decorations_confused)
  map.put("icons_decorations_holdball", Res.drawable.icons_decorations_holdball)
  map.put("icons_decorations_holdball_fumblerooski", Res.drawable.icons_decorations_holdball_fumblerooski)
  map.put("icons_decorations_holdbomb", Res.drawable.icons_decorations_holdbomb)
  map.put("icons_decorations_hypnotized", Res.drawable.icons_decorations_hypnotized)
  map.put("icons_decorations_out_of_bounds", Res.drawable.icons_decorations_out_of_bounds)
  // Final put. After it the map holds all 100 names from
  // icons_animation_prayer_prayer_knuckle_dusters to icons_decorations_prone, plus any entries the
  // caller added beforehand under other keys.
  map.put("icons_decorations_prone", Res.drawable.icons_decorations_prone)
}
