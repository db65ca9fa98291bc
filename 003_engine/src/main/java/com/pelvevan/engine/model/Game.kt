package com.pelvevan.engine.model

import com.pelvevan.engine.common.context.ActivatePlayerContext
import com.pelvevan.engine.fsm.ProcedureStack
import com.pelvevan.engine.model.context.ContextHolder
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.context.UseRerollContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.tables.Weather
import com.pelvevan.engine.statistics.probability.observation.ChanceObservation
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * The whole state of one game: both teams, the balls, the contexts of the running procedures and
 * the procedure stack. Commands change it; the runner (GameEngineController) applies them.
 */
class Game(
    val homeTeam: Team,
    val awayTeam: Team,
    val balls: List<Ball> = listOf(Ball(BallId.DEFAULT, BallType.STANDARD)),
) {
    init {
        homeTeam.isHomeTeam = true
        awayTeam.isHomeTeam = false
    }

    /** Contexts of the running procedures, newest last. */
    val contexts: ContextHolder = ContextHolder()

    /** The procedures being run, outermost first. */
    val stack: ProcedureStack = ProcedureStack()

    /** Text reports of what happened, oldest first. */
    val reports: MutableList<String> = mutableListOf()

    /** Chance observations made so far; element i has index i. */
    val chanceObservations: MutableList<ChanceObservation> = mutableListOf()

    var activeTeam: Team? = null
    var currentBall: Ball? = null
    var turnOver: TurnOver? = null
    var half: Int = 1
    var weather: Weather = Weather.PERFECT_CONDITIONS

    /** The rules the game is played under; set by the GameEngineController that runs it. */
    lateinit var rules: Rules

    val ball: Ball get() = balls.first()

    /** The player taking an action, or `null` when no player is activated. */
    val activePlayer: Player?
        get() = contexts.getContext(ActivatePlayerContext::class)?.player

    val rerollContextOrNull: UseRerollContext?
        get() = contexts.getContext(UseRerollContext::class)

    val rerollContext: UseRerollContext
        get() = rerollContextOrNull ?: throw InvalidGameStateException("Missing context of type: UseRerollContext")

    val players: List<Player> get() = homeTeam.players + awayTeam.players

    /**
     * The newest context of type [T]; throws if there is none.
     */
    inline fun <reified T : ProcedureContext> getContext(): T = contexts.getContext<T>()

    /**
     * Throws unless a context of type [T] exists.
     */
    inline fun <reified T : ProcedureContext> assertContext() {
        getContext<T>()
    }

    fun activeTeamOrThrow(): Team = activeTeam ?: throw InvalidGameStateException("No active team")

    fun inactiveTeam(): Team = if (activeTeamOrThrow() == homeTeam) awayTeam else homeTeam

    fun otherTeam(team: Team): Team = if (team.id == homeTeam.id) awayTeam else homeTeam

    fun getPlayerById(id: PlayerId): Player =
        players.firstOrNull { it.id == id } ?: throw InvalidGameStateException("Unknown player: ${id.value}")

    fun getTeam(id: TeamId): Team = id.getTeamReference(this)

    fun getPlayerAt(coordinate: PitchCoordinate): Player? = players.firstOrNull { it.location == coordinate }

    fun getBallAt(coordinate: PitchCoordinate): Ball? = balls.firstOrNull { it.location == coordinate && it.carriedBy == null }
}
