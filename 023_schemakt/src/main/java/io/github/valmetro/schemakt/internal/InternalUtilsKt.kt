/*
 * Produces short type names and value renderings for error messages. For example, typeName(3L)
 * gives "Long", and formatValue("a") gives the string wrapped in quotes.
 */
package io.github.valmetro.schemakt.internal

internal fun typeName(value: Any?): String = when(value) {
    null -> "null"
    is String -> "String"
    is Int -> "Int"
    is Long -> "Long"
    is Float -> "Float"
    is Double -> "Double"
    is Boolean -> "Boolean"
    is List<*> -> "List"
    is Map<*, *> -> "Map"
    else -> value::class.simpleName ?: "unknown"
}
internal  fun formatValue(value: Any?): String {
    return when (value) {
        null -> "null"

        // Strings need quotes
        is String -> "\"$value\""

        // Other primitives and objects use toString()
        else -> value.toString()
    }
}

/**
 * JvmName is needed because this extension and typeName(Any?) would otherwise compile to the same
 * static JVM signature.
 */
@JvmName("typeNameOf")
internal fun Any?.typeName(): String = typeName(this)
