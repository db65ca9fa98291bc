/*
 * Picks the HD processor when the caller prefers disk or the input exceeds 256 MiB (268,435,456
 * bytes), and RAM otherwise. Because || short-circuits, a negative size is only rejected when disk
 * is not preferred.
 */
package de.valvilor.maptools.converter.core

public object MapsforgeProcessorPolicy {
    public const val MAX_RAM_INPUT_BYTES: Long = 256L * 1024L * 1024L

    public fun select(
        inputBytes: Long,
        preferDiskProcessor: Boolean,
    ): MapsforgeProcessorType =
        if (preferDiskProcessor || !allowsRamFallback(inputBytes)) {
            MapsforgeProcessorType.HD
        } else {
            MapsforgeProcessorType.RAM
        }

    public fun allowsRamFallback(inputBytes: Long): Boolean {
        require(inputBytes >= 0) { "Die Eingabegröße darf nicht negativ sein." }
        return inputBytes <= MAX_RAM_INPUT_BYTES
    }
}
