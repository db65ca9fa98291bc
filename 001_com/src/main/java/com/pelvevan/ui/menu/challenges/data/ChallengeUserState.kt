/*
 * Keeps each challenge's favourite flag, score and solve date in a properties store, under keys
 * made of the challenge id and a suffix: .favorite, .score and .date. Each access to the store
 * opens it afresh. The load method reads all three keys and builds the state from them, and the
 * two save methods write them back. A score is stored as its number, or as "completed" for a
 * completion-only score, and load turns that text back into the matching ChallengeScore.
 */
package com.pelvevan.ui.menu.challenges.data

import com.pelvevan.engine.challenge.ChallengeScore
import com.pelvevan.engine.model.ChallengeId
import com.pelvevan.ui.APP_DIRECTORY
import com.pelvevan.utils.SettingsManager
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * What the coach did with a challenge: marked it a favourite, and the score and day it was solved.
 */
data class ChallengeUserState(
    val favorite: Boolean = false,
    val score: ChallengeScore<*>? = null,
    val date: LocalDate? = null,
    val solved: SolvedState = if (score != null) SolvedState.SOLVED else SolvedState.UNSOLVED,
) {
    enum class SolvedState { UNSOLVED, SOLVED, BEST_IN_CLASS }

    /**
     * BEST_IN_CLASS counts as solved, just as SOLVED does.
     */
    fun isSolved(): Boolean = solved != SolvedState.UNSOLVED

    /**
     * Empty when no date is stored; otherwise the ISO year-month-day text.
     */
    val formattedDate: String get() = date?.format(DateTimeFormatter.ISO_LOCAL_DATE).orEmpty()

    companion object {
        /** Kept in `challenges.properties` beside the settings (read afresh), so that resetting the settings keeps them. */
        private val store: SettingsManager get() = SettingsManager(APP_DIRECTORY.resolve("challenges.properties"))

        fun load(id: ChallengeId): ChallengeUserState {
            // Reads the store getter once, so all three keys come from the same SettingsManager.
            val store = store
            // Any stored value other than "completed" must be an integer; otherwise toInt throws
            // NumberFormatException and the load fails.
            val score = when (val value = store.getString("${id.value}.score")) {
                null -> null
                "completed" -> ChallengeScore.CompletionOnly
                else -> ChallengeScore.Scored(value.toInt())
            }
            // solved is not passed here, so it comes from score: SOLVED when a score was stored,
            // UNSOLVED otherwise. BEST_IN_CLASS never comes out of load.
            return ChallengeUserState(
                favorite = store.getBoolean("${id.value}.favorite", false),
                score = score,
                date = store.getString("${id.value}.date")?.let(LocalDate::parse),
            )
        }

        fun saveFavorite(id: ChallengeId, favorite: Boolean) = store.set("${id.value}.favorite", favorite)

        // The date defaults to today and is written in the ISO form that LocalDate.parse in load
        // reads back.
        fun saveScore(id: ChallengeId, score: ChallengeScore<*>, date: LocalDate = LocalDate.now()) {
            with(store) {
                set("${id.value}.score", if (score is ChallengeScore.Scored<*>) score.value.toString() else "completed")
                set("${id.value}.date", date.toString())
            }
        }
    }
}
