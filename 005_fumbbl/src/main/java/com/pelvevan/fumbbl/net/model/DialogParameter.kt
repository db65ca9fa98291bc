/*
 * Public serializable model that keeps the dialog id as a plain String, without DialogId typing.
 */
package com.pelvevan.fumbbl.net.model

import kotlinx.serialization.Serializable

@Serializable
data class DialogParameter(
    val dialogId: String
)
