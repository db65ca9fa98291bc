/*
 * Checks that a value is a Map and parses each declared field with its own schema, building a new
 * map in declaration order. Input keys that are not declared are left out, and parsing stops at
 * the first field that fails.
 */
package io.github.valmetro.schemakt.schema.composite

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError
import io.github.valmetro.schemakt.ValidationResult
import io.github.valmetro.schemakt.internal.typeName

class ObjectSchema(
    val fields: Map<String, Schema<*>>,
) : Schema<Map<String, Any?>> {

    override fun parse(value: Any?): ValidationResult<Map<String, Any?>> {
        if (value !is Map<*, *>) {
            return ValidationResult.Failure(
                ValidationError("Expected Map, got ${typeName(value)}")
            )
        }

        val result = LinkedHashMap<String, Any?>(fields.size)

        for ((name, fieldSchema) in fields) {
            // An absent key reads as null, so a field schema that accepts null succeeds and
            // records null.
            val fieldValue = value[name]

            val fieldResult = fieldSchema.parse(fieldValue)
            when (fieldResult) {
                is ValidationResult.Success -> result[name] = fieldResult.value
                is ValidationResult.Failure -> return ValidationResult.Failure(
                    if (!value.containsKey(name)) {
                        ValidationError("Missing required field \"$name\"")
                    } else {
                        ValidationError("Invalid field \"$name\": ${fieldResult.error.message}")
                    }
                )
            }
        }

        return ValidationResult.Success(result)
    }
}
