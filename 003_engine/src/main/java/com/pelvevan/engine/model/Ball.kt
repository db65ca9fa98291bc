package com.pelvevan.engine.model

import com.pelvevan.engine.model.locations.Location

/**
 * A ball in play. While carried, [carriedBy] holds the carrier and [location] follows them.
 */
class Ball(val id: BallId, val type: BallType) {
    var location: Location? = null
    var state: BallState = BallState.ON_GROUND
    var carriedBy: Player? = null
}
