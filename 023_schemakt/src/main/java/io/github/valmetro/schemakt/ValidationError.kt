/*
 * Carries the human-readable message explaining why a value failed validation.
 */
package io.github.valmetro.schemakt

data class ValidationError(
    val message: String,
)
