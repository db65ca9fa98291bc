package com.pelvevan.ui.markings

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.ui.APP_DIRECTORY
import java.nio.file.Files
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A marking the pitch shows on each player who has [skill]: its [text], e.g. "B" for Block.
 */
@Serializable
data class PlayerMarking(val skill: SkillType, val text: String)

fun getDefaultPlayerMarkings(): List<PlayerMarking> = listOf(
    PlayerMarking(SkillType.BLOCK, "B"),
    PlayerMarking(SkillType.DODGE, "D"),
    PlayerMarking(SkillType.GUARD, "G"),
    PlayerMarking(SkillType.MIGHTY_BLOW, "M"),
    PlayerMarking(SkillType.SURE_HANDS, "H"),
    PlayerMarking(SkillType.TACKLE, "T"),
)

/**
 * The marking of [player]: the coach's own for him, else the texts of the markings of his skills.
 */
fun PlayerMarkingsSettings.markingOf(player: Player): String = when {
    !enabled -> ""
    else -> playerOverrides[player.id] ?: markings.filter { marking -> player.skills.any { it.type == marking.skill } }.joinToString("") { it.text }
}

/**
 * The markings, kept in `markings.json` beside the settings.
 */
object PlayerMarkingsStore {
    private val file get() = APP_DIRECTORY.resolve("markings.json")

    /** The markings as last read or saved. */
    var current: PlayerMarkingsSettings = load()
        private set

    fun load(): PlayerMarkingsSettings =
        if (Files.exists(file)) Json.decodeFromString(PlayerMarkingsSettings.serializer(), Files.readString(file)) else PlayerMarkingsSettings()

    fun save(settings: PlayerMarkingsSettings) {
        Files.createDirectories(file.parent)
        Files.writeString(file, Json.encodeToString(PlayerMarkingsSettings.serializer(), settings))
        current = settings
    }
}
