/*
 * Internal serializable model holding a typed DialogId rather than a raw string.
 */
package com.pelvevan.fumbbl.net.model

import kotlinx.serialization.Serializable

@Serializable
internal data class DialogOptions(
    val dialogId: DialogId
)
