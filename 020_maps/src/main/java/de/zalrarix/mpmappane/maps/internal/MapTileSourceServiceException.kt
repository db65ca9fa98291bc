/*
 * Unchecked exception for manager setup failures, with or without an underlying cause.
 */
package de.zalrarix.mpmappane.maps.internal

class MapTileSourceServiceException : RuntimeException {
    constructor(message: String) :
        super(message)

    constructor(message: String, cause: Throwable) :
        super(message, cause)
}
