package com.pelvevan.engine.bb2025.procedures.actions.blitz

import com.pelvevan.engine.bb2025.procedures.actions.BlitzActionProcedure

/** The Blitz action. */
object BlitzAction : BlitzActionProcedure()
