package com.pelvevan.fumbbl.web

import com.pelvevan.fumbbl.web.api.Roster
import com.pelvevan.fumbbl.web.api.Team
import com.pelvevan.utils.httpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Client of the FUMBBL web API. The setting `fumbbl.api` points it at another server, such as a
 * stand-in on this machine.
 */
object FumbblWebApi {
    private val baseUrl: String
        get() = System.getProperty("fumbbl.api", "https://fumbbl.com/api")

    suspend fun getTeam(teamId: Int): Team = httpClient.get("$baseUrl/team/get/$teamId").body()

    suspend fun getRoster(rosterId: Int): Roster = httpClient.get("$baseUrl/roster/get/$rosterId").body()
}
