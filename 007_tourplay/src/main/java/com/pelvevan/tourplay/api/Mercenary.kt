/*
 * A field-less serializable singleton; kotlinx-serialization encodes it as an empty object.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data object Mercenary
