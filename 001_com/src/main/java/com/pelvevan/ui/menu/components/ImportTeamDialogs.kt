/*
 * Imports a team from FUMBBL or from TourPlay by a numeric id. Each public dialog passes a title,
 * a header, a field label and a suspend import function to one shared private dialog. That dialog
 * holds the typed id, the error text and an importing flag. On confirm it runs the import in the
 * composition's coroutine scope: on success it passes the team file on and closes, and on failure
 * it shows the error and stays open. A FUMBBL import makes two requests, first for the team and
 * then for the roster whose id the team names.
 */
package com.pelvevan.ui.menu.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pelvevan.engine.serialization.AlmerexTeamFile
import com.pelvevan.fumbbl.web.FumbblWebApi
import com.pelvevan.tourplay.TourPlayApi
import com.pelvevan.ui.game.view.AlmerexTheme
import kotlinx.coroutines.launch

/** A FUMBBL team by its id, with its roster, as a team file. */
suspend fun importFumbblTeam(teamId: Int): AlmerexTeamFile =
    FumbblWebApi.getTeam(teamId).let { team -> team.toAlmerexTeamFile(FumbblWebApi.getRoster(team.roster.id)) }

/** A TourPlay roster by its id as a team file. */
suspend fun importTourPlayTeam(rosterId: Int): AlmerexTeamFile = TourPlayApi.getRoster(rosterId).toAlmerexTeamFile()

/**
 * Asks for a FUMBBL team id and hands the imported team to [onTeamImported].
 */
@Composable
fun ImportTeamFromFumbblDialog(onDismissRequest: () -> Unit, onTeamImported: (AlmerexTeamFile) -> Unit) {
    ImportTeamDialog(
        "Import team from FUMBBL", ComposableSingletonsImportTeamFromFumbblDialogKt.logoImage,
        ComposableSingletonsImportTeamFromFumbblDialogKt.teamIdText, ::importFumbblTeam, onDismissRequest, onTeamImported,
    )
}

/**
 * Asks for a TourPlay roster id and hands the imported team to [onTeamImported].
 */
@Composable
fun ImportTeamFromTourPlayDialog(onDismissRequest: () -> Unit, onTeamImported: (AlmerexTeamFile) -> Unit) {
    ImportTeamDialog(
        "Import team from TourPlay", ComposableSingletonsImportTeamFromTourPlayDialogKt.almerexLogo,
        ComposableSingletonsImportTeamFromTourPlayDialogKt.rosterIdText, ::importTourPlayTeam, onDismissRequest, onTeamImported,
    )
}

@Composable
private fun ImportTeamDialog(
    title: String,
    header: @Composable () -> Unit,
    label: @Composable () -> Unit,
    import: suspend (Int) -> AlmerexTeamFile,
    onDismissRequest: () -> Unit,
    onTeamImported: (AlmerexTeamFile) -> Unit,
) {
    // The scope belongs to this composition, so leaving the dialog cancels an import that is still
    // running.
    val scope = rememberCoroutineScope()
    // Only digits are kept, so the text is empty or a number. The button is enabled only while the
    // text parses as an Int and no import is running, so an empty field or a value like 3000000000
    // keeps it disabled.
    var id by remember { mutableStateOf("") }
    // Empty means no error, and any typing clears it.
    var error by remember { mutableStateOf("") }
    var importing by remember { mutableStateOf(false) }
    AlmerexDialog(
        title, onDismissRequest, confirmButtonText = "Import", confirmEnabled = id.toIntOrNull() != null && !importing,
        onConfirm = {
            importing = true
            scope.launch {
                try {
                    // onDismissRequest runs only after onTeamImported returns. If either of them
                    // throws, the catch shows the error and the dialog stays open.
                    onTeamImported(import(id.toInt()))
                    onDismissRequest()
                } catch (e: Exception) {
                    // Falls back to the exception's class name when the exception has no message.
                    error = "Could not import $id: ${e.message ?: e::class.simpleName}"
                }
                // Reset after both outcomes, so the button works again after an error.
                importing = false
            }
        },
        header = header,
    ) { colors, textColor ->
        TextField(
            value = id, onValueChange = { id = it.filter(Char::isDigit); error = "" }, label = label, singleLine = true,
            colors = colors(error), modifier = Modifier.fillMaxWidth(),
        )
        // While there is an error, the importing note is hidden.
        if (error.isNotEmpty()) Text(error, color = AlmerexTheme.rulebookOrange)
        else if (importing) Text("Importing…", color = textColor)
    }
}
