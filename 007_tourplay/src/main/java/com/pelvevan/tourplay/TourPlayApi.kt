package com.pelvevan.tourplay

import com.pelvevan.tourplay.api.RosterDetail
import com.pelvevan.utils.httpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Client of the TourPlay web API. The setting `tourplay.api` points it at another server, such as
 * a stand-in on this machine.
 */
object TourPlayApi {
    private val baseUrl: String
        get() = System.getProperty("tourplay.api", "https://tourplay.net/api")

    suspend fun getRoster(rosterId: Int): RosterDetail = httpClient.get("$baseUrl/roster/$rosterId").body()
}

/**
 * Reads the four mapping files shipped under `tourplay/` into a [TourPlayIconMapping].
 */
fun loadTourPlayIconMapping(): TourPlayIconMapping {
    fun read(name: String) = TourPlayIconMapping::class.java.classLoader.getResource("tourplay/$name.txt")!!.readText()
    return TourPlayIconMapping().apply {
        initialize(read("fumbblIcons"), read("fumbblExtraIcons"), read("tourPlayIconSets"), read("tourPlayPortraits"))
    }
}
