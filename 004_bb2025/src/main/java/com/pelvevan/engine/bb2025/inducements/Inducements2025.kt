package com.pelvevan.engine.bb2025.inducements

import com.pelvevan.engine.model.inducements.settings.Inducement

/**
 * The price of each BB2025 inducement and how many of it a team may buy.
 */
val Inducements2025: List<Inducement<InducementType2025>> = listOf(
    Inducement(InducementType2025.PRAYERS_TO_NUFFLE, 50_000, 3),
    Inducement(InducementType2025.TEAM_MASCOT, 30_000, 1),
    Inducement(InducementType2025.PART_TIME_ASSISTANT_COACH, 20_000, 3),
    Inducement(InducementType2025.TEMP_AGENCY_CHEERLEADER, 20_000, 4),
    Inducement(InducementType2025.WEATHER_MAGE, 30_000, 1),
    Inducement(InducementType2025.BLITZERS_BEST_KEGS, 50_000, 2),
    Inducement(InducementType2025.BRIBES, 100_000, 3),
    Inducement(InducementType2025.EXTRA_TEAM_TRAINING, 100_000, 8),
    Inducement(InducementType2025.MORTUARY_ASSISTANT, 100_000, 1),
    Inducement(InducementType2025.PLAGUE_DOCTOR, 100_000, 1),
    Inducement(InducementType2025.RIOTOUS_ROOKIES, 100_000, 1),
    Inducement(InducementType2025.WANDERING_APOTHECARY, 100_000, 2),
    Inducement(InducementType2025.HALFLING_MASTER_CHEF, 300_000, 1),
    Inducement(InducementType2025.BIASED_REFEREE, 120_000, 1),
    Inducement(InducementType2025.WIZARD, 150_000, 1),
    Inducement(InducementType2025.DESPERATE_MEASURES, 50_000, 3),
)
