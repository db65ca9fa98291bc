package com.pelvevan.engine.challenge

import com.pelvevan.engine.GameDelta
import com.pelvevan.engine.model.ChallengeId
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.rules.builder.GameType
import com.pelvevan.engine.rules.builder.GameVersion

/**
 * Progress of a challenge goal or one of its modifiers.
 */
enum class GoalStatus {
    IN_PROGRESS,
    COMPLETED,
    FAILED,
}

/**
 * State a modifier keeps between deltas.
 */
interface ChallengeContext

/**
 * The contexts of the modifiers of a challenge, by modifier.
 */
class ChallengeContextHolder {
    private val contexts = mutableMapOf<GoalModifier, ChallengeContext>()

    fun get(modifier: GoalModifier): ChallengeContext? = contexts[modifier]

    fun set(modifier: GoalModifier, context: ChallengeContext?) {
        if (context == null) contexts.remove(modifier) else contexts[modifier] = context
    }
}

/**
 * The result of evaluating a modifier for one delta, and its new context.
 */
data class ModifierProgress(
    val status: GoalStatus,
    val context: ChallengeContext?,
)

/**
 * A condition a challenge goal must meet, checked against each recorded delta.
 */
interface GoalModifier {
    val description: String

    /** The modifier's starting context, if it keeps one. */
    fun initialize(state: Game): ChallengeContext?

    fun evaluate(state: Game, delta: GameDelta, contexts: ChallengeContextHolder): ModifierProgress
}

/**
 * A challenge goal: completed on the first delta for which all its modifiers report COMPLETED
 * together; failed as soon as one reports FAILED. [category], [gameVersion] and [gameType] are the
 * tags it is listed with.
 */
class Challenge(
    val id: ChallengeId,
    val description: String,
    val modifiers: List<GoalModifier>,
    val category: ChallengeCategory = ChallengeCategory.BLOCKING,
    val gameVersion: GameVersion = GameVersion.BB2025,
    val gameType: GameType = GameType.STANDARD,
) {
    private val contexts = ChallengeContextHolder()

    var status: GoalStatus = GoalStatus.IN_PROGRESS
        private set

    fun initialize(state: Game) {
        modifiers.forEach { contexts.set(it, it.initialize(state)) }
    }

    fun handleDelta(state: Game, delta: GameDelta): GoalStatus {
        if (status != GoalStatus.IN_PROGRESS || delta.isUndo) return status
        val results = modifiers.map { modifier ->
            modifier.evaluate(state, delta, contexts).also { contexts.set(modifier, it.context) }.status
        }
        status = when {
            GoalStatus.FAILED in results -> GoalStatus.FAILED
            results.all { it == GoalStatus.COMPLETED } -> GoalStatus.COMPLETED
            else -> GoalStatus.IN_PROGRESS
        }
        return status
    }
}

/**
 * What a challenge is about; [label] is its tag's text.
 */
enum class ChallengeCategory(val label: String) {
    BLOCKING("Blocking"),
    BREAK_THE_CAGE("Break the Cage"),
    CROWD_SURFING("Crowd Surfing"),
    ONE_TURN_TOUCHDOWNS("One-Turn Touchdowns"),
    SCORING("Scoring"),
}

/**
 * A coach's result in a challenge: only whether it was completed, or a score to rank by.
 */
sealed interface ChallengeScore<out T> {
    data object CompletionOnly : ChallengeScore<Nothing>
    data class Scored<T : Comparable<T>>(val value: T) : ChallengeScore<T>
}
