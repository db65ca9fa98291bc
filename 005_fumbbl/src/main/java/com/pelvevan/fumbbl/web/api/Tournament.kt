/*
 * Serializable pair of integers holding a tournament's id and group.
 */
package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

/**
 * The generated serializer encodes both properties under their property names.
 */
@Serializable
data class Tournament(val id: Int, val group: Int)
