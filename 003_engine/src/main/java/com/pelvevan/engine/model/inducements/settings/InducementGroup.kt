package com.pelvevan.engine.model.inducements.settings

/**
 * Inducements a team picks one by one from a list, at most [max] of them: e.g. the star players.
 */
data class InducementGroup(
    val name: String,
    val max: Int,
) : InducementType {
    override val label: String get() = name
}
