package com.pelvevan.engine.common.procedures.actions.handoff

import com.pelvevan.engine.common.procedures.actions.move.PlayerMoveActionProcedure

/**
 * The Hand-off action: the movement part of it.
 */
object HandOffAction : PlayerMoveActionProcedure()
