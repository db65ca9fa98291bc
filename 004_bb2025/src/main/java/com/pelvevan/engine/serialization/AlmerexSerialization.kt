package com.pelvevan.engine.serialization

import com.pelvevan.engine.bb2025.serialization.bb2025SerializerModule
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/**
 * The serializers of the engine's files and messages: the polymorphic types of the rule sets.
 */
object AlmerexSerialization {
    val almerexEngineSerializerModule: SerializersModule = SerializersModule {
        include(bb2025SerializerModule)
    }

    /** The JSON format of the .jrg, .jrt, .jrr and .jrs files. */
    val json: Json = Json {
        serializersModule = almerexEngineSerializerModule
        // Polymorphic values are [type, value] arrays, as in the network messages: the modules
        // register enums (wizard and referee types) polymorphically, which a class discriminator
        // cannot carry.
        useArrayPolymorphism = true
        allowStructuredMapKeys = true
        ignoreUnknownKeys = true
        prettyPrint = true
    }
}
