/*
 * Parses JSON text with kotlinx Json into an element tree, then recursively wraps every element in
 * its own Value classes so callers read fields by key with typed accessors. Wrapping happens
 * eagerly in the ObjectValue and ArrayValue constructors, so the whole document is converted
 * before parse returns. MiniJson reuses this parse and only adds the check that the root is an
 * object.
 */
package de.valvilor.maptools.converter.desktop

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Typed read access to JSON reference files, parsed by kotlinx-serialization-json. Every accessor
 * throws IllegalArgumentException when the value is missing or of another type.
 */
internal object ReferenceJson {
    sealed class Value {
        fun asObject(): ObjectValue = this as? ObjectValue ?: throw IllegalArgumentException("JSON-Objekt erwartet.")

        fun asArray(): ArrayValue = this as? ArrayValue ?: throw IllegalArgumentException("JSON-Array erwartet.")

        /**
         * A quoted number such as "12" is rejected even though its content would parse, because
         * the isString filter runs before doubleOrNull.
         */
        fun asNumber(): Double =
            (this as? PrimitiveValue)?.takeUnless { it.element.isString }?.element?.doubleOrNull
                ?: throw IllegalArgumentException("JSON-Zahl erwartet.")
    }

    class ObjectValue(element: JsonObject) : Value() {
        /**
         * A JSON null under a key becomes NullValue, so required finds it and primitive then fails
         * with the not-a-value message rather than the missing-field one.
         */
        val values: Map<String, Value> = element.mapValues { (_, value) -> wrap(value) }

        private fun required(key: String): Value = values[key] ?: throw IllegalArgumentException("JSON-Feld '$key' fehlt.")

        private fun primitive(key: String): JsonPrimitive =
            (required(key) as? PrimitiveValue)?.element ?: throw IllegalArgumentException("JSON-Feld '$key' ist kein Wert.")

        fun string(key: String): String =
            primitive(key).takeIf { it.isString }?.content ?: throw IllegalArgumentException("JSON-Feld '$key' ist kein Text.")

        fun long(key: String): Long =
            primitive(key).takeUnless { it.isString }?.longOrNull ?: throw IllegalArgumentException("JSON-Feld '$key' ist keine ganze Zahl.")

        /**
         * toIntExact throws ArithmeticException, not IllegalArgumentException, for a whole number
         * outside the Int range such as 3000000000.
         */
        fun int(key: String): Int = Math.toIntExact(long(key))

        fun boolean(key: String): Boolean =
            primitive(key).takeUnless { it.isString }?.booleanOrNull ?: throw IllegalArgumentException("JSON-Feld '$key' ist kein Wahrheitswert.")

        fun array(key: String): ArrayValue = required(key).asArray()

        fun objectValue(key: String): ObjectValue = required(key).asObject()
    }

    class ArrayValue(element: JsonArray) : Value() {
        val values: List<Value> = element.map(::wrap)
    }

    class PrimitiveValue(val element: JsonPrimitive) : Value()

    data object NullValue : Value()

    fun parse(text: String): Value = wrap(Json.parseToJsonElement(text))

    private fun wrap(element: JsonElement): Value = when (element) {
        is JsonObject -> ObjectValue(element)
        is JsonArray -> ArrayValue(element)
        /**
         * JsonNull is itself a JsonPrimitive, so this branch must stay above the JsonPrimitive
         * branch or null would be wrapped as a PrimitiveValue.
         */
        JsonNull -> NullValue
        is JsonPrimitive -> PrimitiveValue(element)
    }
}

/** The JSON reader of the ASMAPS importer: the same parser, for documents whose root is an object. */
internal object MiniJson {
    fun parseObject(text: String): ReferenceJson.ObjectValue = ReferenceJson.parse(text).asObject()
}
