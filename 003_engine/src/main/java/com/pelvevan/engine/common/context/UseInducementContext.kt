package com.pelvevan.engine.common.context

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.inducements.InducementEffect

/**
 * An inducement effect being played by [team], and the player it was triggered by, if any.
 */
data class UseInducementContext(
    val effect: InducementEffect,
    val team: Team,
    val player: Player? = null,
) : ProcedureContext
