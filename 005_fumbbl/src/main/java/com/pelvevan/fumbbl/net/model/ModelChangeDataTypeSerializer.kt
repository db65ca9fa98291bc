/*
 * Binds the generic FumbblEnumSerializer to ModelChangeDataType, which names it in its
 * Serializable annotation.
 */
package com.pelvevan.fumbbl.net.model

import com.pelvevan.fumbbl.net.api.serialization.FumbblEnumSerializer

class ModelChangeDataTypeSerializer : FumbblEnumSerializer<ModelChangeDataType>(ModelChangeDataType::class)
