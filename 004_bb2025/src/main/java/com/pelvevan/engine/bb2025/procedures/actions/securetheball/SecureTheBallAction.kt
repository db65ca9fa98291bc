package com.pelvevan.engine.bb2025.procedures.actions.securetheball

import com.pelvevan.engine.bb2025.procedures.actions.SecureTheBallActionProcedure

/** The Secure the Ball action. */
object SecureTheBallAction : SecureTheBallActionProcedure()
