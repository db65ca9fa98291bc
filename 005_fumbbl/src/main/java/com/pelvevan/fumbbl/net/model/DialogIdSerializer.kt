/*
 * Reuses the shared FumbblEnumSerializer for DialogId by passing DialogId's class as enumType.
 */
package com.pelvevan.fumbbl.net.model

import com.pelvevan.fumbbl.net.api.serialization.FumbblEnumSerializer

internal class DialogIdSerializer: FumbblEnumSerializer<DialogId>(enumType = DialogId::class)
