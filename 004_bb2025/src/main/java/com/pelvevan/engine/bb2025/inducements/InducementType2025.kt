/*
 * Lists the inducements a BB2025 game knows, each with the label shown to players; Inducements2025
 * pairs each constant with a price and a purchase limit. Because the enum is serializable, each
 * constant is stored by its name, so renaming one changes saved data.
 */
package com.pelvevan.engine.bb2025.inducements

import com.pelvevan.engine.model.inducements.settings.InducementType
import kotlinx.serialization.Serializable

/**
 * The inducements of the BB2025 rules.
 */
@Serializable
enum class InducementType2025(override val label: String) : InducementType {
    PRAYERS_TO_NUFFLE("Prayers to Nuffle"),
    TEAM_MASCOT("Team Mascot"),
    PART_TIME_ASSISTANT_COACH("Part-time Assistant Coach"),
    TEMP_AGENCY_CHEERLEADER("Temp Agency Cheerleader"),
    WEATHER_MAGE("Weather Mage"),
    BLITZERS_BEST_KEGS("Blitzer's Best Kegs"),
    BRIBES("Bribes"),
    EXTRA_TEAM_TRAINING("Extra Team Training"),
    MORTUARY_ASSISTANT("Mortuary Assistant"),
    PLAGUE_DOCTOR("Plague Doctor"),
    RIOTOUS_ROOKIES("Riotous Rookies"),
    WANDERING_APOTHECARY("Wandering Apothecary"),
    HALFLING_MASTER_CHEF("Halfling Master Chef"),
    BIASED_REFEREE("Biased Referee"),
    WIZARD("Wizard"),
    DESPERATE_MEASURES("Desperate Measures"),
}
