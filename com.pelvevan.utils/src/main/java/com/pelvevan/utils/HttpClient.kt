package com.pelvevan.utils

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json

/**
 * JSON used by [httpClient] for websocket frames and HTTP bodies.
 *
 * Servers send more fields than the client models, so unknown keys are ignored. The FUMBBL
 * commands and reports carry their type tag as a property of their own (`netCommandId`,
 * `reportId`), so no extra class discriminator is written when encoding, and values equal to
 * their defaults (such as those tags) are written.
 */
@OptIn(ExperimentalSerializationApi::class)
val httpJson: Json = Json {
    ignoreUnknownKeys = true
    classDiscriminatorMode = ClassDiscriminatorMode.NONE
    encodeDefaults = true
}

/**
 * The shared ktor client: websockets and HTTP bodies both go through kotlinx JSON ([httpJson]).
 */
val httpClient: HttpClient by lazy {
    HttpClient(CIO) {
        install(WebSockets) {
            contentConverter = KotlinxWebsocketSerializationConverter(httpJson)
        }
        install(ContentNegotiation) {
            json(httpJson)
        }
    }
}
