package com.pelvevan.engine.bb2025.procedures.actions.foul

import com.pelvevan.engine.bb2025.procedures.actions.FoulActionProcedure

/** The Foul action. */
object FoulAction : FoulActionProcedure()
