/*
 * Builds the shared Json configuration for network messages and registers the engine's serializers
 * module in it.
 */
package com.pelvevan.net.serialize

import com.pelvevan.engine.serialization.AlmerexSerialization
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

val almerexNetworkSerializer =
    Json {
        // Polymorphic values are encoded as two-element arrays of type name and value, not with a
        // discriminator field.
        useArrayPolymorphism = true
        allowStructuredMapKeys = true
        serializersModule =
            SerializersModule {
                include(AlmerexSerialization.almerexEngineSerializerModule)
            }
    }
