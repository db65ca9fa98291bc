/*
 * Builds a schema that maps a property map to User, reading age from the key "years" with
 * non-strict integer parsing and a minimum of 0. The two parse calls pass "36" as a string and -1
 * as a number.
 */
package examples

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.schema.composite.typeSafeObject
import io.github.valmetro.schemakt.schema.modifier.min
import io.github.valmetro.schemakt.schema.primitive.int
import io.github.valmetro.schemakt.schema.primitive.string

data class User(val name: String, val age: Int)

fun main() {
    val schema = Schema.typeSafeObject<User>({
        prop(User::name) bind Schema.string()
        User::age.named("years") bind Schema.int(strict = false).min(0)
    }) { v -> User(v[User::name], v[User::age]) }

    println(schema.parse(mapOf("name" to "Ada", "years" to "36")))
    println(schema.parse(mapOf("name" to "Bob", "years" to -1)))
}
