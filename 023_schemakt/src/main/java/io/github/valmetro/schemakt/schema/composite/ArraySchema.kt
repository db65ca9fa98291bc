/*
 * Checks that a value is a List and parses each element with the element schema, keeping the typed
 * results in order. Parsing stops at the first element that fails, and the reported message puts
 * that element's index before its own message.
 */
package io.github.valmetro.schemakt.schema.composite

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError
import io.github.valmetro.schemakt.ValidationResult
import io.github.valmetro.schemakt.internal.typeName

class ArraySchema<T>(
    val elementSchema: Schema<T>
) : Schema<List<T>> {

    override fun parse(value: Any?): ValidationResult<List<T>> {
        // Any value that is not a List, including null, is rejected before any element is
        // examined.
        if (value !is List<*>) {
            return ValidationResult.Failure(
                ValidationError("Expected List, got ${typeName(value)}")
            )
        }

        val result = ArrayList<T>(value.size)

        // For example, if the element at index 1 fails, the message starts with "Invalid element
        // at index 1: ".
        for ((index, element) in value.withIndex()) {
            val elementResult = elementSchema.parse(element)
            when (elementResult) {
                is ValidationResult.Success -> result.add(elementResult.value)
                is ValidationResult.Failure -> {
                    return ValidationResult.Failure(
                        ValidationError("Invalid element at index $index: ${elementResult.error.message}")
                    )
                }
            }
        }

        return ValidationResult.Success(result)
    }
}
