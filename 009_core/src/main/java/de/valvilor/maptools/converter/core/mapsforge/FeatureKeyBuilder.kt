/*
 * Builds a FeatureKey from two separate 64-bit running hashes. Each put call mixes bytes into both
 * hashes, and build() packs the two values, so the order of the put calls changes the result.
 */
package de.valvilor.maptools.converter.core.mapsforge

import org.mapsforge.core.model.LatLong

internal class FeatureKeyBuilder {
    private var first = -0x340d631b7bdddcdbL
    private var second = 0x6a09e667f3bcc909L

    fun putLong(value: Long) {
        var current = value
        // Feeds the eight bytes lowest first, so each value mixes eight rounds into each hash.
        repeat(8) {
            val byte = current and 0xffL
            first = (first xor byte) * 0x100000001b3L
            second = (second xor (byte + 0x9dL)) * -0x61c8864680b583ebL
            current = current ushr 8
        }
    }

    fun putString(value: String) {
        value.forEach { putLong(it.code.toLong()) }
        // The -1 marker ends each string, so "ab" then "c" hashes differently from "a" then "bc".
        putLong(-1L)
    }

    fun putCoordinate(coordinate: LatLong) {
        // Rounds to 1e-7 degrees, e.g. 52.5 becomes 525000000.
        putLong(Math.round(coordinate.latitude * 10_000_000.0))
        putLong(Math.round(coordinate.longitude * 10_000_000.0))
    }

    fun putTags(tags: Map<String, String>) {
        // Sorting by key, then value, makes the key independent of the map's iteration order.
        tags.entries.sortedWith(compareBy({ it.key }, { it.value })).forEach {
            putString(it.key)
            putString(it.value)
        }
    }

    fun build(): FeatureKey = FeatureKey(first, second)
}
