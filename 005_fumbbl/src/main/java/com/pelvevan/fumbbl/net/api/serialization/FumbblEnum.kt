package com.pelvevan.fumbbl.net.api.serialization

/**
 * An enum whose constants are written on the wire as their FUMBBL [id] rather than their name.
 */
interface FumbblEnum {
    val id: String
}
