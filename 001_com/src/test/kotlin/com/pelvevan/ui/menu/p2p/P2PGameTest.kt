package com.pelvevan.ui.menu.p2p

import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.engine.serialization.SerializedTeam
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals

class P2PGameTest {
    private val rules = com.pelvevan.engine.bb2025.StandardBB2025Rules()
    private fun team(name: String) = SerializedTeam.deserialize(rules, AlmerexFiles.readTeamFile(
        GameEngineController::class.java.getResource("/com/pelvevan/engine/bb2025/data/$name.jrt")!!.readText()).team, Coach(CoachId(name), name))

    @Test
    fun `a hosted game is joined on this machine and both coaches see the same moves`() = runBlocking {
        val host = P2PNetworkAdapter(CoroutineScope(Dispatchers.Default), rules)
        val guest = P2PNetworkAdapter(CoroutineScope(Dispatchers.Default), rules)
        try {
            val port = host.host(0, "Host coach", team("reavers"))
            guest.join("127.0.0.1", port, "Guest coach", team("marauders"))
            withTimeout(10_000) {
                host.isGameRunning.first { it }
                guest.isGameRunning.first { it }
                assertEquals("Riverside Reavers", guest.homeTeam.first { it != null }!!.name)
                host.sendAction(DiceRollResults(D3Result(1), D3Result(2)))
                host.syncedActions.first { it == 1 }
                guest.syncedActions.first { it == 1 }
                // The away coach may not give the home coach's action: the server refuses it.
                guest.sendAction(DiceRollResults(D3Result(3), D3Result(3)))
                guest.error.first { it != null }
            }
            assertEquals(host.client.controller!!.actions, guest.client.controller!!.actions)
            assertEquals(1, guest.client.controller!!.actions.size)
        } finally {
            guest.close()
            host.close()
        }
    }
}
