/*
 * Declares image resources packaged with the shared code as `DrawableResource` objects, exposed as
 * extension properties on `Res.drawable` and copied into a map keyed by name. Each property builds
 * its object lazily on first read. The object gets the id "drawable:<name>" and one `ResourceItem`
 * whose path is the shared prefix, then "drawable/", then the file name with its extension. The
 * collector function at the end reads every property, so calling it forces each lazy initializer,
 * and it stores the results under their bare names. Nothing here opens a file: paths are only
 * resolved later, when the resources library reads bytes for one of these items.
 */
package com.pelvevan.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Every ResourceItem path starts with this prefix, so changing it moves all 100 lookups below at
 * once. For example, icons_game_rock resolves to
 * "composeResources/com.pelvevan.shared.generated.resources/drawable/icons_game_rock.png". The
 * directory must match where the files are packaged. The prefix has no leading slash and ends in
 * one, so "drawable/..." is appended directly.
 */
private val MD: String = "composeResources/com.pelvevan.shared.generated.resources/"

/**
 * Every declaration below follows this shape. The annotation carries a number, a lazy delegate
 * builds the object once, and the id and the path both repeat the property name. The
 * `ResourceItem` gets an empty qualifier set, so this one file serves every locale, density and
 * theme. Its two trailing -1 arguments are the library's offset and size, which tell it to read
 * the whole file rather than a byte range. After the first read, Kotlin's default synchronized
 * lazy returns the same instance on every later access, including concurrent first reads.
 */
@ResourceContentHash(1613867378)
internal val Res.drawable.icons_decorations_rooted: DrawableResource by lazy { DrawableResource("drawable:icons_decorations_rooted", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_decorations_rooted.png", -1, -1),
    )) }

/**
 * In every entry the text after "drawable:" in the id, the property name, the file stem in the
 * path and the map key are the same string. Renaming one of them without the others leaves the id,
 * the path and the lookup key pointing at different names.
 */
@ResourceContentHash(651632435)
internal val Res.drawable.icons_decorations_rooted_confused: DrawableResource by lazy { DrawableResource("drawable:icons_decorations_rooted_confused", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_decorations_rooted_confused.png", -1, -1),
    )) }

/**
 * The confused and hypnotized entries are separate resources with their own files, not qualifier
 * variants of the rooted image. A caller picks between them by property or by map key.
 */
@ResourceContentHash(299552146)
internal val Res.drawable.icons_decorations_rooted_hypnotized: DrawableResource by lazy { DrawableResource("drawable:icons_decorations_rooted_hypnotized", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_decorations_rooted_hypnotized.png", -1, -1),
    )) }

/**
 * Traced through the prefix, this path becomes
 * "composeResources/com.pelvevan.shared.generated.resources/drawable/icons_decorations_selball.png".
 * The same string building applies to the selbomb entry that follows.
 */
@ResourceContentHash(-1316378172)
internal val Res.drawable.icons_decorations_selball: DrawableResource by lazy { DrawableResource("drawable:icons_decorations_selball", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_decorations_selball.png", -1, -1),
    )) }

@ResourceContentHash(982095062)
internal val Res.drawable.icons_decorations_selbomb: DrawableResource by lazy { DrawableResource("drawable:icons_decorations_selbomb", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_decorations_selbomb.png", -1, -1),
    )) }

/**
 * The first .gif entry. The camel-case "smBlock" is kept exactly in the id, path and key, and map
 * lookups are case-sensitive. A get with "icons_decorations_smblock" finds nothing and returns
 * null.
 */
@ResourceContentHash(-1895627377)
internal val Res.drawable.icons_decorations_smBlock: DrawableResource by lazy { DrawableResource("drawable:icons_decorations_smBlock", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_decorations_smBlock.gif", -1, -1),
    )) }

/**
 * The format is visible only in the path's extension, here .gif. The `DrawableResource` object
 * carries no separate type field, so changing a file's format means changing the path string.
 */
@ResourceContentHash(-237742003)
internal val Res.drawable.icons_decorations_stunned: DrawableResource by lazy { DrawableResource("drawable:icons_decorations_stunned", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_decorations_stunned.gif", -1, -1),
    )) }

@ResourceContentHash(-789726461)
internal val Res.drawable.icons_decorations_target: DrawableResource by lazy { DrawableResource("drawable:icons_decorations_target", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_decorations_target.png", -1, -1),
    )) }

/**
 * Like the decorations above, this entry is a .gif, while the neighbouring dice and fireball
 * entries are .png. Each path's extension must match the file that is actually packaged under that
 * name.
 */
@ResourceContentHash(-414744875)
internal val Res.drawable.icons_game_delete: DrawableResource by lazy { DrawableResource("drawable:icons_game_delete", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_delete.gif", -1, -1),
    )) }

@ResourceContentHash(-442529076)
internal val Res.drawable.icons_game_dice_small: DrawableResource by lazy { DrawableResource("drawable:icons_game_dice_small", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_dice_small.png", -1, -1),
    )) }

/**
 * The "_30x30" suffix is only part of the name, so it appears in the id, the path and the key.
 * Nothing in this code reads, checks or enforces the image's dimensions from it.
 */
@ResourceContentHash(-1014905977)
internal val Res.drawable.icons_game_fireball_30x30: DrawableResource by lazy { DrawableResource("drawable:icons_game_fireball_30x30", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_fireball_30x30.png", -1, -1),
    )) }

@ResourceContentHash(-628567628)
internal val Res.drawable.icons_game_heads: DrawableResource by lazy { DrawableResource("drawable:icons_game_heads", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_heads.gif", -1, -1),
    )) }

/**
 * The trailing "1" belongs to the name and does not index anything. The resource is found only
 * through the full string "icons_game_humanref1".
 */
@ResourceContentHash(280775858)
internal val Res.drawable.icons_game_humanref1: DrawableResource by lazy { DrawableResource("drawable:icons_game_humanref1", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_humanref1.gif", -1, -1),
    )) }

@ResourceContentHash(-330172603)
internal val Res.drawable.icons_game_lightning_30x30: DrawableResource by lazy { DrawableResource("drawable:icons_game_lightning_30x30", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_lightning_30x30.png", -1, -1),
    )) }

/**
 * Starts a run of eight compass directions (east, north, northeast, northwest, south, southeast,
 * southwest, west), each with a plain and a "_filled" entry, all .gif. That makes sixteen
 * independent resources, since none uses qualifiers.
 */
@ResourceContentHash(-425938657)
internal val Res.drawable.icons_game_pb_east: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_east", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_east.gif", -1, -1),
    )) }

/**
 * The filled variant is chosen by the "_filled" suffix in the name, not by a qualifier or a state
 * flag. Switching between the two images means reading a different property or key.
 */
@ResourceContentHash(1615109397)
internal val Res.drawable.icons_game_pb_east_filled: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_east_filled", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_east_filled.gif", -1, -1),
    )) }

@ResourceContentHash(-736612362)
internal val Res.drawable.icons_game_pb_north: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_north", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_north.gif", -1, -1),
    )) }

@ResourceContentHash(-897972434)
internal val Res.drawable.icons_game_pb_north_filled: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_north_filled", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_north_filled.gif", -1, -1),
    )) }

/**
 * Diagonal directions join both words with no separator, as in "northeast". A key built as
 * "icons_game_pb_" + "north" + "_" + "east" would not match.
 */
@ResourceContentHash(-2120189780)
internal val Res.drawable.icons_game_pb_northeast: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_northeast", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_northeast.gif", -1, -1),
    )) }

@ResourceContentHash(-397002725)
internal val Res.drawable.icons_game_pb_northeast_filled: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_northeast_filled", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_northeast_filled.gif", -1, -1),
    )) }

@ResourceContentHash(-896693831)
internal val Res.drawable.icons_game_pb_northwest: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_northwest", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_northwest.gif", -1, -1),
    )) }

@ResourceContentHash(-41241170)
internal val Res.drawable.icons_game_pb_northwest_filled: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_northwest_filled", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_northwest_filled.gif", -1, -1),
    )) }

@ResourceContentHash(789612689)
internal val Res.drawable.icons_game_pb_south: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_south", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_south.gif", -1, -1),
    )) }

/**
 * The south filled entry follows the same rule as the others in the run. Its file must sit at
 * "drawable/icons_game_pb_south_filled.gif" under the prefix.
 */
@ResourceContentHash(-1444533653)
internal val Res.drawable.icons_game_pb_south_filled: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_south_filled", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_south_filled.gif", -1, -1),
    )) }

@ResourceContentHash(-307298526)
internal val Res.drawable.icons_game_pb_southeast: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_southeast", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_southeast.gif", -1, -1),
    )) }

@ResourceContentHash(906309644)
internal val Res.drawable.icons_game_pb_southeast_filled: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_southeast_filled", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_southeast_filled.gif", -1, -1),
    )) }

@ResourceContentHash(257880018)
internal val Res.drawable.icons_game_pb_southwest: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_southwest", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_southwest.gif", -1, -1),
    )) }

@ResourceContentHash(2133827476)
internal val Res.drawable.icons_game_pb_southwest_filled: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_southwest_filled", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_southwest_filled.gif", -1, -1),
    )) }

@ResourceContentHash(-1905794175)
internal val Res.drawable.icons_game_pb_west: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_west", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_west.gif", -1, -1),
    )) }

/**
 * Last of the direction run. West and west_filled close it, matching the alphabetical order used
 * for all sixteen entries.
 */
@ResourceContentHash(1722296541)
internal val Res.drawable.icons_game_pb_west_filled: DrawableResource by lazy { DrawableResource("drawable:icons_game_pb_west_filled", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pb_west_filled.gif", -1, -1),
    )) }

/**
 * Starts six die faces, numbered 1 to 6 in the name. The code offers no indexed lookup, so a
 * caller holding a value n can read the map with "icons_game_penalty_die" + n. For n = 3 that key
 * is "icons_game_penalty_die3". For n = 0 or n = 7 the map has no entry and get returns null.
 */
@ResourceContentHash(894006323)
internal val Res.drawable.icons_game_penalty_die1: DrawableResource by lazy { DrawableResource("drawable:icons_game_penalty_die1", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_penalty_die1.png", -1, -1),
    )) }

@ResourceContentHash(1252928090)
internal val Res.drawable.icons_game_penalty_die2: DrawableResource by lazy { DrawableResource("drawable:icons_game_penalty_die2", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_penalty_die2.png", -1, -1),
    )) }

@ResourceContentHash(227272101)
internal val Res.drawable.icons_game_penalty_die3: DrawableResource by lazy { DrawableResource("drawable:icons_game_penalty_die3", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_penalty_die3.png", -1, -1),
    )) }

@ResourceContentHash(-1195004735)
internal val Res.drawable.icons_game_penalty_die4: DrawableResource by lazy { DrawableResource("drawable:icons_game_penalty_die4", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_penalty_die4.png", -1, -1),
    )) }

@ResourceContentHash(-1895214748)
internal val Res.drawable.icons_game_penalty_die5: DrawableResource by lazy { DrawableResource("drawable:icons_game_penalty_die5", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_penalty_die5.png", -1, -1),
    )) }

/**
 * The last die face. There is no entry for a seventh face or a zero face, so the range of valid
 * suffixes is exactly 1 through 6.
 */
@ResourceContentHash(-1915988628)
internal val Res.drawable.icons_game_penalty_die6: DrawableResource by lazy { DrawableResource("drawable:icons_game_penalty_die6", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_penalty_die6.png", -1, -1),
    )) }

@ResourceContentHash(-1768991735)
internal val Res.drawable.icons_game_pitch_intro: DrawableResource by lazy { DrawableResource("drawable:icons_game_pitch_intro", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_pitch_intro.png", -1, -1),
    )) }

/**
 * This entry is the worked example in the prefix comment above. Its id is
 * "drawable:icons_game_rock" and its map key is "icons_game_rock".
 */
@ResourceContentHash(1038604343)
internal val Res.drawable.icons_game_rock: DrawableResource by lazy { DrawableResource("drawable:icons_game_rock", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_rock.png", -1, -1),
    )) }

/**
 * The 30x30 and 60x60 ball images are separate resources with separate files. Choosing a size is
 * up to the caller, since the empty qualifier sets give the library no density rule for picking
 * between them.
 */
@ResourceContentHash(-419173780)
internal val Res.drawable.icons_game_sball_30x30: DrawableResource by lazy { DrawableResource("drawable:icons_game_sball_30x30", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_sball_30x30.png", -1, -1),
    )) }

@ResourceContentHash(-1483118593)
internal val Res.drawable.icons_game_sball_60x60: DrawableResource by lazy { DrawableResource("drawable:icons_game_sball_60x60", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_sball_60x60.png", -1, -1),
    )) }

/**
 * The sbomb pair mirrors the sball pair: two sizes, two files, two keys, both .png.
 */
@ResourceContentHash(441222308)
internal val Res.drawable.icons_game_sbomb_30x30: DrawableResource by lazy { DrawableResource("drawable:icons_game_sbomb_30x30", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_sbomb_30x30.png", -1, -1),
    )) }

@ResourceContentHash(-1609931829)
internal val Res.drawable.icons_game_sbomb_60x60: DrawableResource by lazy { DrawableResource("drawable:icons_game_sbomb_60x60", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_sbomb_60x60.png", -1, -1),
    )) }

/**
 * The splash image is an ordinary drawable here with no special handling. It is built lazily on
 * first read like the rest, or eagerly when the collector runs.
 */
@ResourceContentHash(-1527876044)
internal val Res.drawable.icons_game_splash_screen: DrawableResource by lazy { DrawableResource("drawable:icons_game_splash_screen", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_splash_screen.png", -1, -1),
    )) }

@ResourceContentHash(262052348)
internal val Res.drawable.icons_game_trapdoor: DrawableResource by lazy { DrawableResource("drawable:icons_game_trapdoor", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_trapdoor.png", -1, -1),
    )) }

@ResourceContentHash(987634629)
internal val Res.drawable.icons_game_zap_30x30: DrawableResource by lazy { DrawableResource("drawable:icons_game_zap_30x30", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_game_zap_30x30.png", -1, -1),
    )) }

/**
 * The scorebar group starts here. The square background is a second, independent resource rather
 * than a variant of this one.
 */
@ResourceContentHash(-1634762988)
internal val Res.drawable.icons_scorebar_background_scorebar: DrawableResource by lazy { DrawableResource("drawable:icons_scorebar_background_scorebar", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_scorebar_background_scorebar.png", -1, -1),
    )) }

@ResourceContentHash(750164105)
internal val Res.drawable.icons_scorebar_background_scorebar_square: DrawableResource by lazy { DrawableResource("drawable:icons_scorebar_background_scorebar_square", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_scorebar_background_scorebar_square.png", -1, -1),
    )) }

/**
 * The blue and red banned images are two resources. Picking by side means choosing the name, for
 * example building the key with "_blue" or "_red" at the end.
 */
@ResourceContentHash(-1365002312)
internal val Res.drawable.icons_scorebar_coach_banned_blue: DrawableResource by lazy { DrawableResource("drawable:icons_scorebar_coach_banned_blue", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_scorebar_coach_banned_blue.png", -1, -1),
    )) }

@ResourceContentHash(920880275)
internal val Res.drawable.icons_scorebar_coach_banned_red: DrawableResource by lazy { DrawableResource("drawable:icons_scorebar_coach_banned_red", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_scorebar_coach_banned_red.png", -1, -1),
    )) }

@ResourceContentHash(-1014728776)
internal val Res.drawable.icons_scorebar_fans: DrawableResource by lazy { DrawableResource("drawable:icons_scorebar_fans", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_scorebar_fans.png", -1, -1),
    )) }

/**
 * The word "weather" appears twice in a row in these names, and that repetition is part of the id,
 * the path and the key. Lookups must include both copies.
 */
@ResourceContentHash(-1580024627)
internal val Res.drawable.icons_scorebar_weather_weather_blizzard: DrawableResource by lazy { DrawableResource("drawable:icons_scorebar_weather_weather_blizzard", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_scorebar_weather_weather_blizzard.png", -1, -1),
    )) }

@ResourceContentHash(-330763528)
internal val Res.drawable.icons_scorebar_weather_weather_heat: DrawableResource by lazy { DrawableResource("drawable:icons_scorebar_weather_weather_heat", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_scorebar_weather_weather_heat.png", -1, -1),
    )) }

@ResourceContentHash(-2133680828)
internal val Res.drawable.icons_scorebar_weather_weather_nice: DrawableResource by lazy { DrawableResource("drawable:icons_scorebar_weather_weather_nice", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_scorebar_weather_weather_nice.png", -1, -1),
    )) }

@ResourceContentHash(-1751727787)
internal val Res.drawable.icons_scorebar_weather_weather_rain: DrawableResource by lazy { DrawableResource("drawable:icons_scorebar_weather_weather_rain", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_scorebar_weather_weather_rain.png", -1, -1),
    )) }

/**
 * The last weather entry. The five weather images are blizzard, heat, nice, rain and sunny, each a
 * separate .png.
 */
@ResourceContentHash(-323327495)
internal val Res.drawable.icons_scorebar_weather_weather_sunny: DrawableResource by lazy { DrawableResource("drawable:icons_scorebar_weather_weather_sunny", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_scorebar_weather_weather_sunny.png", -1, -1),
    )) }

/**
 * The sidebar group starts here and mixes formats. The box button images are .gif, while the turn
 * button images that come later are .png.
 */
@ResourceContentHash(-967782616)
internal val Res.drawable.icons_sidebar_background_player_portrait: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_background_player_portrait", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_background_player_portrait.png", -1, -1),
    )) }

/**
 * The plain and "_selected" box buttons share the .gif extension. A selected state is shown by
 * reading the other resource, not by any state built into this object.
 */
@ResourceContentHash(873308234)
internal val Res.drawable.icons_sidebar_box_button: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_box_button", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_box_button.gif", -1, -1),
    )) }

@ResourceContentHash(59058671)
internal val Res.drawable.icons_sidebar_box_button_selected: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_box_button_selected", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_box_button_selected.gif", -1, -1),
    )) }

@ResourceContentHash(-600290503)
internal val Res.drawable.icons_sidebar_carded_player: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_carded_player", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_carded_player.png", -1, -1),
    )) }

/**
 * Most sidebar resource icons carry a "_38x38" suffix. As with the other size suffixes, it is only
 * a name fragment, and nothing here checks dimensions.
 */
@ResourceContentHash(1635908108)
internal val Res.drawable.icons_sidebar_resources_biased_ref_38x38: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_resources_biased_ref_38x38", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_resources_biased_ref_38x38.png", -1, -1),
    )) }

@ResourceContentHash(-1219918641)
internal val Res.drawable.icons_sidebar_resources_bribe_38x38: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_resources_bribe_38x38", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_resources_bribe_38x38.png", -1, -1),
    )) }

@ResourceContentHash(-629161902)
internal val Res.drawable.icons_sidebar_resources_card_38x38: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_resources_card_38x38", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_resources_card_38x38.png", -1, -1),
    )) }

/**
 * Unlike its neighbours, counter_sprite has no size suffix. Keys for this group can't all be built
 * by appending "_38x38" to a base name.
 */
@ResourceContentHash(762155562)
internal val Res.drawable.icons_sidebar_resources_counter_sprite: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_resources_counter_sprite", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_resources_counter_sprite.png", -1, -1),
    )) }

@ResourceContentHash(599874322)
internal val Res.drawable.icons_sidebar_resources_igor_38x38: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_resources_igor_38x38", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_resources_igor_38x38.png", -1, -1),
    )) }

@ResourceContentHash(-389554360)
internal val Res.drawable.icons_sidebar_resources_master_chef_38x38: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_resources_master_chef_38x38", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_resources_master_chef_38x38.png", -1, -1),
    )) }

@ResourceContentHash(510723601)
internal val Res.drawable.icons_sidebar_resources_prayer_38x38: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_resources_prayer_38x38", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_resources_prayer_38x38.png", -1, -1),
    )) }

/**
 * "re_roll_argue" is kept as written, with underscores in the same places in the id, the path and
 * the key.
 */
@ResourceContentHash(-1129341914)
internal val Res.drawable.icons_sidebar_resources_re_roll_argue_38x38: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_resources_re_roll_argue_38x38", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_resources_re_roll_argue_38x38.png", -1, -1),
    )) }

@ResourceContentHash(-1810626117)
internal val Res.drawable.icons_sidebar_resources_wizard_38x38: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_resources_wizard_38x38", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_resources_wizard_38x38.png", -1, -1),
    )) }

/**
 * Three status images follow: playing, ref and waiting. Each is its own .png resource with no
 * qualifiers.
 */
@ResourceContentHash(1086442066)
internal val Res.drawable.icons_sidebar_status_playing: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_status_playing", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_status_playing.png", -1, -1),
    )) }

@ResourceContentHash(1219678022)
internal val Res.drawable.icons_sidebar_status_ref: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_status_ref", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_status_ref.png", -1, -1),
    )) }

@ResourceContentHash(350186327)
internal val Res.drawable.icons_sidebar_status_waiting: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_status_waiting", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_status_waiting.png", -1, -1),
    )) }

/**
 * The turn buttons are .png, while the box buttons above are .gif. Each path's extension has to
 * match what is packaged, even within one sidebar group.
 */
@ResourceContentHash(-1643928237)
internal val Res.drawable.icons_sidebar_turn_button: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_turn_button", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_turn_button.png", -1, -1),
    )) }

@ResourceContentHash(1812427127)
internal val Res.drawable.icons_sidebar_turn_button_selected: DrawableResource by lazy { DrawableResource("drawable:icons_sidebar_turn_button_selected", setOf(
      ResourceItem(setOf(), "${MD}drawable/icons_sidebar_turn_button_selected.png", -1, -1),
    )) }

/**
 * The almerex_ group starts here. These entries use the same prefix and the same "drawable/"
 * folder as the icons_ entries, so all of them share one flat namespace of keys.
 */
@ResourceContentHash(1082883931)
internal val Res.drawable.almerex_brush_chalk: DrawableResource by lazy { DrawableResource("drawable:almerex_brush_chalk", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_brush_chalk.png", -1, -1),
    )) }

/**
 * The name is used exactly as spelled. The key "almerex_dogout" and the file stem must match
 * character for character.
 */
@ResourceContentHash(-1379593982)
internal val Res.drawable.almerex_dogout: DrawableResource by lazy { DrawableResource("drawable:almerex_dogout", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_dogout.png", -1, -1),
    )) }

/**
 * The frontpage images that follow are all .png. Each one becomes a separate key in the map, such
 * as "almerex_frontpage_ball".
 */
@ResourceContentHash(-1971581761)
internal val Res.drawable.almerex_frontpage_ball: DrawableResource by lazy { DrawableResource("drawable:almerex_frontpage_ball", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_frontpage_ball.png", -1, -1),
    )) }

@ResourceContentHash(-806181655)
internal val Res.drawable.almerex_frontpage_elf_vs_skeleton: DrawableResource by lazy { DrawableResource("drawable:almerex_frontpage_elf_vs_skeleton", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_frontpage_elf_vs_skeleton.png", -1, -1),
    )) }

@ResourceContentHash(-293756224)
internal val Res.drawable.almerex_frontpage_goblin: DrawableResource by lazy { DrawableResource("drawable:almerex_frontpage_goblin", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_frontpage_goblin.png", -1, -1),
    )) }

@ResourceContentHash(487886347)
internal val Res.drawable.almerex_frontpage_griff: DrawableResource by lazy { DrawableResource("drawable:almerex_frontpage_griff", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_frontpage_griff.png", -1, -1),
    )) }

@ResourceContentHash(-1197895249)
internal val Res.drawable.almerex_frontpage_krox: DrawableResource by lazy { DrawableResource("drawable:almerex_frontpage_krox", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_frontpage_krox.png", -1, -1),
    )) }

@ResourceContentHash(1364135899)
internal val Res.drawable.almerex_frontpage_mummy: DrawableResource by lazy { DrawableResource("drawable:almerex_frontpage_mummy", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_frontpage_mummy.png", -1, -1),
    )) }

@ResourceContentHash(1910493679)
internal val Res.drawable.almerex_frontpage_orc: DrawableResource by lazy { DrawableResource("drawable:almerex_frontpage_orc", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_frontpage_orc.png", -1, -1),
    )) }

@ResourceContentHash(1643866830)
internal val Res.drawable.almerex_frontpage_wall_player: DrawableResource by lazy { DrawableResource("drawable:almerex_frontpage_wall_player", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_frontpage_wall_player.png", -1, -1),
    )) }

/**
 * The first .svg path. The `DrawableResource` stores no format flag, so only the extension in this
 * string distinguishes a vector file from a raster one.
 */
@ResourceContentHash(-187674722)
internal val Res.drawable.almerex_icon_backward: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_backward", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_backward.svg", -1, -1),
    )) }

/**
 * A .png path sits among .svg neighbours here. Copying a neighbouring entry's path without
 * adjusting the extension would point at a file that may not exist.
 */
@ResourceContentHash(1030032851)
internal val Res.drawable.almerex_icon_brilliant_coaching_reroll: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_brilliant_coaching_reroll", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_brilliant_coaching_reroll.png", -1, -1),
    )) }

@ResourceContentHash(376833947)
internal val Res.drawable.almerex_icon_fast_forward: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_fast_forward", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_fast_forward.svg", -1, -1),
    )) }

@ResourceContentHash(-222188959)
internal val Res.drawable.almerex_icon_fast_rewind: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_fast_rewind", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_fast_rewind.svg", -1, -1),
    )) }

@ResourceContentHash(-406398177)
internal val Res.drawable.almerex_icon_forward: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_forward", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_forward.svg", -1, -1),
    )) }

@ResourceContentHash(511963744)
internal val Res.drawable.almerex_icon_leader_reroll: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_leader_reroll", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_leader_reroll.png", -1, -1),
    )) }

/**
 * The lock_closed and lock_open entries are two independent .svg resources. Switching between them
 * is a choice of name, not a state change on one resource.
 */
@ResourceContentHash(523531155)
internal val Res.drawable.almerex_icon_lock_closed: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_lock_closed", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_lock_closed.svg", -1, -1),
    )) }

@ResourceContentHash(244601120)
internal val Res.drawable.almerex_icon_lock_open: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_lock_open", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_lock_open.svg", -1, -1),
    )) }

/**
 * The reroll icons for brilliant coaching, leader and mascot are .png files, while the surrounding
 * almerex_icon_ entries are .svg. The extension in each path must match the file actually packaged.
 */
@ResourceContentHash(-1228499275)
internal val Res.drawable.almerex_icon_mascot_reroll: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_mascot_reroll", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_mascot_reroll.png", -1, -1),
    )) }

/**
 * Starts four menu arrow entries, one each for down, left, right and up, all .svg. Each is a
 * separate key such as "almerex_icon_menu_arrow_left".
 */
@ResourceContentHash(1324336534)
internal val Res.drawable.almerex_icon_menu_arrow_down: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_menu_arrow_down", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_menu_arrow_down.svg", -1, -1),
    )) }

@ResourceContentHash(-1560267624)
internal val Res.drawable.almerex_icon_menu_arrow_left: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_menu_arrow_left", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_menu_arrow_left.svg", -1, -1),
    )) }

@ResourceContentHash(2106564996)
internal val Res.drawable.almerex_icon_menu_arrow_right: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_menu_arrow_right", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_menu_arrow_right.svg", -1, -1),
    )) }

@ResourceContentHash(-1823923110)
internal val Res.drawable.almerex_icon_menu_arrow_up: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_menu_arrow_up", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_menu_arrow_up.svg", -1, -1),
    )) }

@ResourceContentHash(2129775348)
internal val Res.drawable.almerex_icon_menu_back: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_menu_back", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_menu_back.svg", -1, -1),
    )) }

@ResourceContentHash(-1550542476)
internal val Res.drawable.almerex_icon_menu_copy: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_menu_copy", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_menu_copy.svg", -1, -1),
    )) }

@ResourceContentHash(-744771820)
internal val Res.drawable.almerex_icon_menu_dice_roll: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_menu_dice_roll", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_menu_dice_roll.svg", -1, -1),
    )) }

/**
 * The last declaration. Adding an entry takes a matching property here and a matching put in the
 * collector below, or the new resource is never reachable through the map.
 */
@ResourceContentHash(-633189092)
internal val Res.drawable.almerex_icon_menu_folder: DrawableResource by lazy { DrawableResource("drawable:almerex_icon_menu_folder", setOf(
      ResourceItem(setOf(), "${MD}drawable/almerex_icon_menu_folder.svg", -1, -1),
    )) }

/**
 * The annotation requires callers to opt in to the library's internal API before they can call
 * this function.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable2Resources(map: MutableMap<String, DrawableResource>) {
  // Reading the property runs its lazy initializer the first time. After one call of this
  // function, every `DrawableResource` in this file has been created and cached.
  map.put("icons_decorations_rooted", Res.drawable.icons_decorations_rooted)
  map.put("icons_decorations_rooted_confused", Res.drawable.icons_decorations_rooted_confused)
  map.put("icons_decorations_rooted_hypnotized", Res.drawable.icons_decorations_rooted_hypnotized)
  map.put("icons_decorations_selball", Res.drawable.icons_decorations_selball)
  map.put("icons_decorations_selbomb", Res.drawable.icons_decorations_selbomb)
  // The key keeps the capital "B". Code that lowercases keys before lookup would miss this entry.
  map.put("icons_decorations_smBlock", Res.drawable.icons_decorations_smBlock)
  map.put("icons_decorations_stunned", Res.drawable.icons_decorations_stunned)
  map.put("icons_decorations_target", Res.drawable.icons_decorations_target)
  map.put("icons_game_delete", Res.drawable.icons_game_delete)
  map.put("icons_game_dice_small", Res.drawable.icons_game_dice_small)
  map.put("icons_game_fireball_30x30", Res.drawable.icons_game_fireball_30x30)
  map.put("icons_game_heads", Res.drawable.icons_game_heads)
  map.put("icons_game_humanref1", Res.drawable.icons_game_humanref1)
  map.put("icons_game_lightning_30x30", Res.drawable.icons_game_lightning_30x30)
  // Keys are bare stems without the "drawable:" prefix carried by the id. For example, the id
  // "drawable:icons_game_pb_east" is stored under the key "icons_game_pb_east".
  map.put("icons_game_pb_east", Res.drawable.icons_game_pb_east)
  map.put("icons_game_pb_east_filled", Res.drawable.icons_game_pb_east_filled)
  map.put("icons_game_pb_north", Res.drawable.icons_game_pb_north)
  map.put("icons_game_pb_north_filled", Res.drawable.icons_game_pb_north_filled)
  map.put("icons_game_pb_northeast", Res.drawable.icons_game_pb_northeast)
  map.put("icons_game_pb_northeast_filled", Res.drawable.icons_game_pb_northeast_filled)
  map.put("icons_game_pb_northwest", Res.drawable.icons_game_pb_northwest)
  map.put("icons_game_pb_northwest_filled", Res.drawable.icons_game_pb_northwest_filled)
  map.put("icons_game_pb_south", Res.drawable.icons_game_pb_south)
  map.put("icons_game_pb_south_filled", Res.drawable.icons_game_pb_south_filled)
  map.put("icons_game_pb_southeast", Res.drawable.icons_game_pb_southeast)
  map.put("icons_game_pb_southeast_filled", Res.drawable.icons_game_pb_southeast_filled)
  map.put("icons_game_pb_southwest", Res.drawable.icons_game_pb_southwest)
  map.put("icons_game_pb_southwest_filled", Res.drawable.icons_game_pb_southwest_filled)
  map.put("icons_game_pb_west", Res.drawable.icons_game_pb_west)
  map.put("icons_game_pb_west_filled", Res.drawable.icons_game_pb_west_filled)
  // The die faces are stored under "icons_game_penalty_die1" through "icons_game_penalty_die6".
  // These are the only die keys a built-up string lookup can hit.
  map.put("icons_game_penalty_die1", Res.drawable.icons_game_penalty_die1)
  map.put("icons_game_penalty_die2", Res.drawable.icons_game_penalty_die2)
  map.put("icons_game_penalty_die3", Res.drawable.icons_game_penalty_die3)
  map.put("icons_game_penalty_die4", Res.drawable.icons_game_penalty_die4)
  map.put("icons_game_penalty_die5", Res.drawable.icons_game_penalty_die5)
  map.put("icons_game_penalty_die6", Res.drawable.icons_game_penalty_die6)
  map.put("icons_game_pitch_intro", Res.drawable.icons_game_pitch_intro)
  map.put("icons_game_rock", Res.drawable.icons_game_rock)
  // The two ball sizes get distinct keys. A map holding "icons_game_sball_30x30" does not imply
  // that the 60x60 key maps to the same object.
  map.put("icons_game_sball_30x30", Res.drawable.icons_game_sball_30x30)
  map.put("icons_game_sball_60x60", Res.drawable.icons_game_sball_60x60)
  map.put("icons_game_sbomb_30x30", Res.drawable.icons_game_sbomb_30x30)
  map.put("icons_game_sbomb_60x60", Res.drawable.icons_game_sbomb_60x60)
  map.put("icons_game_splash_screen", Res.drawable.icons_game_splash_screen)
  map.put("icons_game_trapdoor", Res.drawable.icons_game_trapdoor)
  map.put("icons_game_zap_30x30", Res.drawable.icons_game_zap_30x30)
  map.put("icons_scorebar_background_scorebar", Res.drawable.icons_scorebar_background_scorebar)
  // The argument list is only wrapped across two lines; the put behaves like the single-line ones.
  map.put("icons_scorebar_background_scorebar_square",
      Res.drawable.icons_scorebar_background_scorebar_square)
  map.put("icons_scorebar_coach_banned_blue", Res.drawable.icons_scorebar_coach_banned_blue)
  map.put("icons_scorebar_coach_banned_red", Res.drawable.icons_scorebar_coach_banned_red)
  map.put("icons_scorebar_fans", Res.drawable.icons_scorebar_fans)
  map.put("icons_scorebar_weather_weather_blizzard",
      Res.drawable.icons_scorebar_weather_weather_blizzard)
  // Each weather key keeps the doubled word, for example "icons_scorebar_weather_weather_heat".
  map.put("icons_scorebar_weather_weather_heat", Res.drawable.icons_scorebar_weather_weather_heat)
  map.put("icons_scorebar_weather_weather_nice", Res.drawable.icons_scorebar_weather_weather_nice)
  map.put("icons_scorebar_weather_weather_rain", Res.drawable.icons_scorebar_weather_weather_rain)
  map.put("icons_scorebar_weather_weather_sunny", Res.drawable.icons_scorebar_weather_weather_sunny)
  map.put("icons_sidebar_background_player_portrait",
      Res.drawable.icons_sidebar_background_player_portrait)
  // Box button keys carry no extension even though the files are .gif. The map alone can't tell a
  // caller which format sits behind a key.
  map.put("icons_sidebar_box_button", Res.drawable.icons_sidebar_box_button)
  map.put("icons_sidebar_box_button_selected", Res.drawable.icons_sidebar_box_button_selected)
  map.put("icons_sidebar_carded_player", Res.drawable.icons_sidebar_carded_player)
  map.put("icons_sidebar_resources_biased_ref_38x38",
      Res.drawable.icons_sidebar_resources_biased_ref_38x38)
  map.put("icons_sidebar_resources_bribe_38x38", Res.drawable.icons_sidebar_resources_bribe_38x38)
  map.put("icons_sidebar_resources_card_38x38", Res.drawable.icons_sidebar_resources_card_38x38)
  map.put("icons_sidebar_resources_counter_sprite",
      Res.drawable.icons_sidebar_resources_counter_sprite)
  map.put("icons_sidebar_resources_igor_38x38", Res.drawable.icons_sidebar_resources_igor_38x38)
  map.put("icons_sidebar_resources_master_chef_38x38",
      Res.drawable.icons_sidebar_resources_master_chef_38x38)
  map.put("icons_sidebar_resources_prayer_38x38", Res.drawable.icons_sidebar_resources_prayer_38x38)
  map.put("icons_sidebar_resources_re_roll_argue_38x38",
      Res.drawable.icons_sidebar_resources_re_roll_argue_38x38)
  map.put("icons_sidebar_resources_wizard_38x38", Res.drawable.icons_sidebar_resources_wizard_38x38)
  // The status keys map one to one onto the three status properties declared above.
  map.put("icons_sidebar_status_playing", Res.drawable.icons_sidebar_status_playing)
  map.put("icons_sidebar_status_ref", Res.drawable.icons_sidebar_status_ref)
  map.put("icons_sidebar_status_waiting", Res.drawable.icons_sidebar_status_waiting)
  map.put("icons_sidebar_turn_button", Res.drawable.icons_sidebar_turn_button)
  // The last icons_ put. From here on, keys use the almerex_ names under the same no-extension
  // rule.
  map.put("icons_sidebar_turn_button_selected", Res.drawable.icons_sidebar_turn_button_selected)
  // The almerex_ entries follow the same key rule as the icons_ entries. The key is the file stem
  // with no extension, whether the file is .png or .svg.
  map.put("almerex_brush_chalk", Res.drawable.almerex_brush_chalk)
  // Stored under "almerex_dogout", spelled exactly as the property and the file stem.
  map.put("almerex_dogout", Res.drawable.almerex_dogout)
  map.put("almerex_frontpage_ball", Res.drawable.almerex_frontpage_ball)
  map.put("almerex_frontpage_elf_vs_skeleton", Res.drawable.almerex_frontpage_elf_vs_skeleton)
  map.put("almerex_frontpage_goblin", Res.drawable.almerex_frontpage_goblin)
  map.put("almerex_frontpage_griff", Res.drawable.almerex_frontpage_griff)
  map.put("almerex_frontpage_krox", Res.drawable.almerex_frontpage_krox)
  map.put("almerex_frontpage_mummy", Res.drawable.almerex_frontpage_mummy)
  map.put("almerex_frontpage_orc", Res.drawable.almerex_frontpage_orc)
  map.put("almerex_frontpage_wall_player", Res.drawable.almerex_frontpage_wall_player)
  // This key maps to an .svg-backed resource, yet it looks exactly like the keys of .png-backed
  // ones.
  map.put("almerex_icon_backward", Res.drawable.almerex_icon_backward)
  map.put("almerex_icon_brilliant_coaching_reroll",
      Res.drawable.almerex_icon_brilliant_coaching_reroll)
  map.put("almerex_icon_fast_forward", Res.drawable.almerex_icon_fast_forward)
  map.put("almerex_icon_fast_rewind", Res.drawable.almerex_icon_fast_rewind)
  map.put("almerex_icon_forward", Res.drawable.almerex_icon_forward)
  map.put("almerex_icon_leader_reroll", Res.drawable.almerex_icon_leader_reroll)
  map.put("almerex_icon_lock_closed", Res.drawable.almerex_icon_lock_closed)
  map.put("almerex_icon_lock_open", Res.drawable.almerex_icon_lock_open)
  // The mascot reroll key belongs to the .png group noted at its declaration. Its key gives no
  // sign of that.
  map.put("almerex_icon_mascot_reroll", Res.drawable.almerex_icon_mascot_reroll)
  map.put("almerex_icon_menu_arrow_down", Res.drawable.almerex_icon_menu_arrow_down)
  map.put("almerex_icon_menu_arrow_left", Res.drawable.almerex_icon_menu_arrow_left)
  map.put("almerex_icon_menu_arrow_right", Res.drawable.almerex_icon_menu_arrow_right)
  map.put("almerex_icon_menu_arrow_up", Res.drawable.almerex_icon_menu_arrow_up)
  map.put("almerex_icon_menu_back", Res.drawable.almerex_icon_menu_back)
  map.put("almerex_icon_menu_copy", Res.drawable.almerex_icon_menu_copy)
  map.put("almerex_icon_menu_dice_roll", Res.drawable.almerex_icon_menu_dice_roll)
  // The final put. The map now holds one entry per declaration in this file, unless the caller's
  // map already had other entries under different keys, which this function leaves untouched.
  map.put("almerex_icon_menu_folder", Res.drawable.almerex_icon_menu_folder)
}
