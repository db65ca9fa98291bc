/*
 * Wraps a ValidationError as an unchecked exception that reuses its message; getOrThrow throws it.
 */
package io.github.valmetro.schemakt

class ValidationException(val error: ValidationError) : RuntimeException(error.message)
