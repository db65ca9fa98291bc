/*
 * Marker annotation that stops nested builder lambdas from implicitly calling members of an outer
 * builder receiver.
 */
package io.github.valmetro.schemakt

@DslMarker
annotation class SchemaDsl
