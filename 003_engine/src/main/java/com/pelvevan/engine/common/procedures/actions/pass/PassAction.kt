package com.pelvevan.engine.common.procedures.actions.pass

import com.pelvevan.engine.common.procedures.actions.move.PlayerMoveActionProcedure

/**
 * The Pass action: the movement part of it.
 */
object PassAction : PlayerMoveActionProcedure()
