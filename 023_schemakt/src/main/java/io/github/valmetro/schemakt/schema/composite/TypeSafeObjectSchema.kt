/*
 * Validates a Map against one schema per field and, if every field passes, builds a typed object
 * through a factory. parse reads each field under its custom name, in the order of the fields map,
 * and stops at the first failure. The parsed values, keyed by their NamedProperty, go to the
 * factory wrapped in TypeSafeValues, and any exception the factory throws becomes a Failure.
 */
package io.github.valmetro.schemakt.schema.composite

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError
import io.github.valmetro.schemakt.ValidationException
import io.github.valmetro.schemakt.ValidationResult
import io.github.valmetro.schemakt.internal.typeName

class TypeSafeObjectSchema<T>(
    val fields: Map<NamedProperty<T, *>, Schema<*>>,
    val factory: (TypeSafeValues<T>) -> T,
) : Schema<T> {
    override fun parse(value: Any?): ValidationResult<T> {
        if (value !is Map<*, *>) {
            return ValidationResult.Failure(
                ValidationError("Expected Map, got ${value.typeName()}")
            )
        }

        val result = LinkedHashMap<NamedProperty<T, *>, Any?>(fields.size)

        for ((prop, fieldSchema) in fields) {
            val name = prop.name
            // A missing key and a key holding null both give null here, so the field schema alone
            // decides whether null is acceptable.
            val fieldValue = value[name]

            when (val fieldResult = fieldSchema.parse(fieldValue)) {
                is ValidationResult.Success -> result[prop] = fieldResult.value
                is ValidationResult.Failure -> {
                    // The key check only shapes the message: {} gives "Missing required field",
                    // while {"age": null} rejected by its schema gives "Invalid field".
                    val contextError = if (!value.containsKey(name)) {
                        ValidationError("Missing required field \"${name}\"")
                    } else {
                        ValidationError("Invalid field \"${name}\": ${fieldResult.error.message}")
                    }
                    // Returning here reports just this one error, and the fields after it are
                    // never parsed.
                    return ValidationResult.Failure(contextError)
                }
            }
        }

        return try {
            ValidationResult.Success(factory(TypeSafeValues(result)))
        } catch (e: ValidationException) {
            ValidationResult.Failure(e.error)
        } catch (e: Exception) {
            ValidationResult.Failure(ValidationError(e.message ?: "Failed to instantiate object"))
        }
    }
}
