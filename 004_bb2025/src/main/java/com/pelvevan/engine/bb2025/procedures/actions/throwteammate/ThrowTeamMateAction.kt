package com.pelvevan.engine.bb2025.procedures.actions.throwteammate

import com.pelvevan.engine.bb2025.procedures.actions.ThrowTeamMateActionProcedure

/** The Throw Team-mate action. */
object ThrowTeamMateAction : ThrowTeamMateActionProcedure()
