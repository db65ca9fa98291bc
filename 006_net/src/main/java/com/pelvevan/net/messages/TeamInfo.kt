/*
 * Member-less sealed serializable interface; implementations must share this module and package.
 */
package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

@Serializable
sealed interface TeamInfo
