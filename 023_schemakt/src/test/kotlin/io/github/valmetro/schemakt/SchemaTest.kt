/*
 * Exercises the schema library through its public entry points: primitive schemas in strict and
 * converting mode, map and typed-object schemas, arrays, limit and refine checks, modifiers, and
 * the ValidationResult helpers. Each case parses one value and compares the whole result, so the
 * exact text of every failure message is part of what is checked. The fail helper builds the
 * expected Failure for a single ValidationError, and every failing case here is compared against
 * it.
 */
package io.github.valmetro.schemakt

import io.github.valmetro.schemakt.schema.composite.array
import io.github.valmetro.schemakt.schema.composite.obj
import io.github.valmetro.schemakt.schema.composite.typeSafeObject
import io.github.valmetro.schemakt.schema.modifier.`catch`
import io.github.valmetro.schemakt.schema.modifier.default
import io.github.valmetro.schemakt.schema.modifier.length
import io.github.valmetro.schemakt.schema.modifier.max
import io.github.valmetro.schemakt.schema.modifier.min
import io.github.valmetro.schemakt.schema.modifier.nullable
import io.github.valmetro.schemakt.schema.modifier.range
import io.github.valmetro.schemakt.schema.modifier.refine
import io.github.valmetro.schemakt.schema.modifier.transform
import io.github.valmetro.schemakt.schema.primitive.boolean
import io.github.valmetro.schemakt.schema.primitive.double
import io.github.valmetro.schemakt.schema.primitive.int
import io.github.valmetro.schemakt.schema.primitive.long
import io.github.valmetro.schemakt.schema.primitive.string
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SchemaTest {
    private fun fail(message: String) = ValidationResult.Failure(ValidationError(message))

    data class User(val name: String, val age: Int)

    @Test
    fun `single values strict and converting`() {
        assertEquals(fail("Expected Int, got String"), Schema.int().parse("5"))
        assertEquals(ValidationResult.Success(5), Schema.int(strict = false).parse("5"))
        // Converting from a Double drops the fraction instead of rounding it, so 3.9 becomes 3.
        assertEquals(ValidationResult.Success(3), Schema.int(strict = false).parse(3.9))
        assertEquals(ValidationResult.Success(7L), Schema.long(strict = false).parse(7))
        // In converting mode the boolean text is matched without regard to case, so "TRUE" is
        // accepted.
        assertEquals(ValidationResult.Success(true), Schema.boolean(strict = false).parse("TRUE"))
        assertEquals(ValidationResult.Success(1.5), Schema.double(strict = false).parse("1.5"))
        assertEquals(fail("Expected String, got Int"), Schema.string().parse(1))
    }

    @Test
    fun `map checked into a map`() {
        val schema = Schema.obj { "name".bind(Schema.string()); "age".bind(Schema.int()) }
        assertEquals(ValidationResult.Success(mapOf("name" to "Ada", "age" to 36)),
            schema.parse(mapOf("name" to "Ada", "age" to 36, "extra" to 1)))
        assertEquals(fail("Missing required field \"age\""), schema.parse(mapOf("name" to "Ada")))
        // A field failure is wrapped with the field name in front of the inner message.
        assertEquals(fail("Invalid field \"age\": Expected Int, got String"),
            schema.parse(mapOf("name" to "Ada", "age" to "x")))
        assertEquals(fail("Expected Map, got List"), schema.parse(listOf(1)))
    }

    @Test
    fun `map checked into a typed object`() {
        val schema = Schema.typeSafeObject<User>({
            prop(User::name) bind Schema.string()
            // named("years") reads the age under the key "years", and the constructor lambda then
            // fetches it by that same name.
            User::age.named("years") bind Schema.int()
        }) { v -> User(v[User::name], v["years"]) }
        assertEquals(ValidationResult.Success(User("Ada", 36)), schema.parse(mapOf("name" to "Ada", "years" to 36)))
        // A key that is present with a null value fails as a type mismatch, not as a missing
        // field.
        assertEquals(fail("Invalid field \"years\": Expected Int, got null"),
            schema.parse(mapOf("name" to "Ada", "years" to null)))
        // An exception thrown while building the object becomes a Failure carrying the exception's
        // message.
        val failing = Schema.typeSafeObject<User>({ prop(User::name) bind Schema.string() }) { error("no age") }
        assertEquals(fail("no age"), failing.parse(mapOf("name" to "Ada")))
    }

    @Test
    fun `lists stop at the first bad element`() {
        val schema = Schema.array(Schema.int())
        assertEquals(ValidationResult.Success(listOf(1, 2)), schema.parse(listOf(1, 2)))
        // Checking stops at index 1, so the bad "y" at index 2 is never reported.
        assertEquals(fail("Invalid element at index 1: Expected Int, got String"), schema.parse(listOf(1, "x", "y")))
        assertEquals(fail("Expected List, got Map"), schema.parse(mapOf<String, Any>()))
    }

    @Test
    fun `limits are inclusive`() {
        assertEquals(ValidationResult.Success(3), Schema.int().min(3).parse(3))
        assertEquals(fail("Value must be at most 3"), Schema.int().max(3).parse(4))
        // 0 is below 1, the lower bound of the inclusive range.
        assertEquals(fail("Value must be between 1 and 2"), Schema.int().range(1, 2).parse(0))
        assertEquals(ValidationResult.Success(2), Schema.int().range(1..2).parse(2))
        assertEquals(fail("String length must be between 2 and 4"), Schema.string().length(2, 4).parse("abcde"))
        assertEquals(fail("Array size must be at least 1"), Schema.array(Schema.int()).min(1).parse(emptyList<Int>()))
        // refine accepts a value when the check returns null and rejects it when the check returns
        // an error; 3 is odd, so it fails.
        assertEquals(fail("odd"), Schema.int().refine { if (it % 2 != 0) ValidationError("odd") else null }.parse(3))
    }

    @Test
    fun `modifiers`() {
        assertEquals(ValidationResult.Success(null), Schema.int().nullable().parse(null))
        assertEquals(ValidationResult.Success(mapOf("n" to 9)),
            Schema.obj { "n".bind(Schema.int().default(9)) }.parse(emptyMap<String, Any>()))
        assertEquals(ValidationResult.Success(0), Schema.int().`catch`(0).parse("x"))
        // The Int check fails before transform runs, and the function form of catch turns that
        // error's message into the value.
        assertEquals(ValidationResult.Success("Expected Int, got String"),
            Schema.int().transform { it.toString() }.`catch` { e: ValidationError -> e.message }.parse("x"))
        // An exception thrown by transform becomes a Failure with the exception's message.
        assertEquals(fail("bad"), Schema.string().transform { throw IllegalStateException("bad") }.parse("a"))
    }

    @Test
    fun `using a result`() {
        val ok: ValidationResult<Int> = ValidationResult.Success(2)
        val bad: ValidationResult<Int> = fail("no")
        // mapSuccess doubles 2 to 4, and fold takes the success branch to give "4".
        assertEquals("4", ok.mapSuccess { it * 2 }.fold({ it.toString() }, { it.message }))
        assertEquals("no!", bad.mapError { ValidationError(it.message + "!") }.fold({ it.toString() }, { it.message }))
        // getOrThrow on a failure throws a ValidationException that carries the error's message.
        assertEquals("no", assertFailsWith<ValidationException> { bad.getOrThrow() }.message)
        assertEquals(2, ok.getOrThrow())
    }
}
