/*
 * Binds the generic FumbblEnumSerializer to ModelChangeId by passing that enum's KClass to the
 * base class.
 */
package com.pelvevan.fumbbl.net.model

import com.pelvevan.fumbbl.net.api.serialization.FumbblEnumSerializer

class ModelChangeIdSerializer : FumbblEnumSerializer<ModelChangeId>(ModelChangeId::class)
