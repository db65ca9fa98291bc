package com.pelvevan.engine.common.procedures

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.RemovePlayerStatModifier
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.Duration

/**
 * Commands that remove the player's modifiers which expire at [duration].
 */
fun getResetPlayerTemporaryModifiersCommands(
    state: Game,
    rules: Rules,
    player: Player,
    duration: Duration,
): Array<Command> =
    player.strengthModifiers
        .filter { it.expiresAt == duration }
        .map { RemovePlayerStatModifier(player, it) }
        .toTypedArray()
