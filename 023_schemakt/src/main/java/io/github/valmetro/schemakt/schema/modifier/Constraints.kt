package io.github.valmetro.schemakt.schema.modifier

import io.github.valmetro.schemakt.Schema
import io.github.valmetro.schemakt.ValidationError

///
/// Generic Constraints
///

/**
 * Validates that the value is at least [minValue].
 */
public fun <T : Comparable<T>> Schema<T>.min(
    minValue: T,
    message: String = "Value must be at least $minValue"
): Schema<T> {
    // Inclusive: a value equal to minValue passes; only values strictly below it fail.
    return refine { value ->
        if (value < minValue) ValidationError(message) else null
    }
}

/**
 * Validates that the value is at most [maxValue].
 */
public fun <T : Comparable<T>> Schema<T>.max(
    maxValue: T,
    message: String = "Value must be at most $maxValue"
): Schema<T> {
    // Inclusive: a value equal to maxValue passes.
    return refine { value ->
        if (value > maxValue) ValidationError(message) else null
    }
}

/**
 * Validates that the value falls within the given [range].
 */
public fun <T : Comparable<T>> Schema<T>.range(
    range: ClosedRange<T>,
    message: String = "Value must be between ${range.start} and ${range.endInclusive}"
): Schema<T> {
    // Both ends pass; if start is greater than endInclusive the range is empty and every value
    // fails.
    return refine { value ->
        if (value !in range) ValidationError(message) else null
    }
}

/**
 * Validates that the value is between [start] and [endInclusive].
 */
public fun <T : Comparable<T>> Schema<T>.range(
    start: T,
    endInclusive: T,
    message: String = "Value must be between $start and $endInclusive"
): Schema<T> {
    // Builds an inclusive range so both overloads share one check.
    return range(start..endInclusive, message)
}

///
/// String Constraints
///

/**
 * Validates that the string length is exactly [exact].
 */
@JvmName("stringLengthExact")
public fun Schema<String>.length(
    exact: Int,
    message: String = "String length must be exactly $exact"
): Schema<String> {
    // Length counts UTF-16 code units, so a character outside the Basic Multilingual Plane counts
    // as two.
    return refine { value ->
        if (value.length != exact) ValidationError(message) else null
    }
}

/**
 * Validates that the string length is between [min] and [max].
 */
@JvmName("stringLengthRange")
public fun Schema<String>.length(
    min: Int,
    max: Int,
    message: String = "String length must be between $min and $max"
): Schema<String> {
    return refine { value ->
        val length = value.length
        // Both bounds inclusive: with min 2 and max 4, lengths 2 to 4 pass; if min exceeds max,
        // every string fails.
        if (length < min || length > max) ValidationError(message) else null
    }
}

/**
 * Validates that the string length is at least [minLength].
 */
@JvmName("stringMin")
public fun Schema<String>.min(
    minLength: Int,
    message: String = "String length must be at least $minLength"
): Schema<String> {
    // Inclusive: "abc" passes a minLength of 3.
    return refine { value ->
        if (value.length < minLength) ValidationError(message) else null
    }
}

/**
 * Validates that the string length is at most [maxLength].
 */
@JvmName("stringMax")
public fun Schema<String>.max(
    maxLength: Int,
    message: String = "String length must be at most $maxLength"
): Schema<String> {
    return refine { value ->
        if (value.length > maxLength) ValidationError(message) else null
    }
}

///
/// Array Constraints
///

/**
 * Validates that the array size is exactly [exact].
 */
@JvmName("arrayLengthExact")
public fun <T> Schema<List<T>>.length(
    exact: Int,
    message: String = "Array size must be exactly $exact"
): Schema<List<T>> {
    return refine { value ->
        if (value.size != exact) ValidationError(message) else null
    }
}

/**
 * Validates that the array size is between [min] and [max].
 */
@JvmName("arrayLengthRange")
public fun <T> Schema<List<T>>.length(
    min: Int,
    max: Int,
    message: String = "Array size must be between $min and $max"
): Schema<List<T>> {
    return refine { value ->
        val size = value.size
        // Both bounds inclusive; an empty list passes only when min is 0 or less.
        if (size < min || size > max) ValidationError(message) else null
    }
}

/**
 * Validates that the array size is at least [minSize].
 */
@JvmName("arrayMin")
public fun <T> Schema<List<T>>.min(
    minSize: Int,
    message: String = "Array size must be at least $minSize"
): Schema<List<T>> {
    return refine { value ->
        if (value.size < minSize) ValidationError(message) else null
    }
}

/**
 * Validates that the array size is at most [maxSize].
 */
@JvmName("arrayMax")
public fun <T> Schema<List<T>>.max(
    maxSize: Int,
    message: String = "Array size must be at most $maxSize"
): Schema<List<T>> {
    return refine { value ->
        if (value.size > maxSize) ValidationError(message) else null
    }
}
