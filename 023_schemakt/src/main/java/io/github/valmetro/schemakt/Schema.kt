/*
 * Declares the contract every schema implements: turn an untyped value into a typed
 * ValidationResult.
 */
package io.github.valmetro.schemakt

interface Schema<T> {
    fun parse(value: Any?): ValidationResult<T>

    companion object // receiver for extension functions

    object Settings {
        var defaultStrict = true
    }
}
