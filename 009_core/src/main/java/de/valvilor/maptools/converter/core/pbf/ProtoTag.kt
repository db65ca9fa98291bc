package de.valvilor.maptools.converter.core.pbf

/**
 * A decoded field key holding the field number and the low-three-bit wire type.
 */
internal data class ProtoTag(
    val fieldNumber: Int,
    val wireType: Int,
)
