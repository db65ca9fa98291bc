/*
 * Holds one match record, with its scores, both sides' inscriptions and its tournament, read and
 * written through kotlinx.serialization.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

/**
 * Only groupsCount and roundName may be missing from input and then default to null; if any other
 * field is absent, decoding throws.
 */
@Serializable
data class LastMatch(
    val id: Int,
    val state: Long,
    val statePostMatch: Int,
    val scores: List<Score>,
    val inscriptionLocal: InscriptionLocal,
    val inscriptionVisitor: InscriptionVisitor,
    val groupName: String,
    val groupsCount: Int? = null,
    val phaseType: Int,
    val system: Int,
    val roundName: String? = null,
    val categoryType: Int,
    val tournament: LastMatchTournament,
    val round: Int
)
