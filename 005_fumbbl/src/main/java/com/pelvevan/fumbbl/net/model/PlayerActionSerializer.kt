/*
 * Binds the shared FumbblEnumSerializer base to PlayerAction by passing its class.
 */
package com.pelvevan.fumbbl.net.model

import com.pelvevan.fumbbl.net.api.serialization.FumbblEnumSerializer

class PlayerActionSerializer: FumbblEnumSerializer<PlayerAction>(PlayerAction::class)
