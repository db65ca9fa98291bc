/*
 * Collects a coach's details before a P2P game in SetupGameModel's three flows, which
 * SetupGamePage edits through text fields. The Next button is enabled only while isValid holds.
 * Pressing it stores the coach name in the settings, then calls onNext, which moves the caller on.
 * The address field is shown only to the joining coach, so for the host the address keeps its
 * default and still passes the check.
 */
package com.pelvevan.ui.menu.p2p.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevan.net.GameServer
import com.pelvevan.ui.SETTINGS_MANAGER
import com.pelvevan.ui.game.view.utils.AlmerexButton
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * What a coach gives before a P2P game: the coach's name, the port, and for the coach who joins
 * the host's address. The name is kept in the settings under [coachNameKey] for the next game.
 */
class SetupGameModel(private val coachNameKey: String, val isHost: Boolean, private val onNext: () -> Unit) {
    /**
     * A saved name wins; with none saved, the default depends on the role: "Host" or "Guest".
     */
    val coachName = MutableStateFlow(SETTINGS_MANAGER.getString(coachNameKey) ?: if (isHost) "Host" else "Guest")
    val address = MutableStateFlow("127.0.0.1")
    /**
     * Kept as text so the field can be edited freely; it is parsed only when checked, and
     * P2PHostScreenModel calls toInt on it when starting the server.
     */
    val port = MutableStateFlow(GameServer.DEFAULT_PORT.toString())

    /**
     * An empty port gives null from toIntOrNull, which is not in the range and fails the check;
     * "65536" fails as well, while "8080" passes.
     */
    fun isValid(): Boolean = coachName.value.isNotBlank() && port.value.toIntOrNull() in 0..65535 && address.value.isNotBlank()

    fun next() {
        // The name is saved before onNext, so the next game starts with it even if this one goes
        // no further.
        SETTINGS_MANAGER.set(coachNameKey, coachName.value)
        onNext()
    }
}

@Composable
fun SetupGamePage(model: SetupGameModel, modifier: Modifier) {
    val coachName by model.coachName.collectAsState()
    val address by model.address.collectAsState()
    val port by model.port.collectAsState()
    Column(modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SettingsCard(if (model.isHost) "Host a game" else "Join a game", 480.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(coachName, { model.coachName.value = it }, label = { Text("Coach name") }, singleLine = true, modifier = Modifier.width(480.dp))
                if (!model.isHost) {
                    // Trimmed on every change, so spaces around a pasted address are never kept.
                    OutlinedTextField(address, { model.address.value = it.trim() }, label = { Text("Host address") }, singleLine = true, modifier = Modifier.width(480.dp))
                }
                // Only digits are kept, so typing "80a0" leaves "800"; the field can still be
                // emptied, which isValid rejects.
                OutlinedTextField(port, { model.port.value = it.filter(Char::isDigit) }, label = { Text("Port") }, singleLine = true, modifier = Modifier.width(480.dp))
            }
        }
        // remember is keyed on the three collected values, so isValid is run again whenever any of
        // them changes and the button follows.
        AlmerexButton("Next", onClick = model::next, enabled = remember(coachName, address, port) { model.isValid() })
    }
}
