/*
 * Sends a user's issue report to the issue service, with the newest crash file when there is one,
 * and shows the service's answer. The dialog holds the title, the description, a sending flag and
 * the response. While the response is null it shows the form, and once an answer is set it shows
 * the message instead. createIssue turns every failure into a CreateIssueError, so each send ends
 * with an answer to show. After an error, Try again clears the response and brings the form back
 * with its text still filled in.
 */
package com.pelvevan.ui.menu.components.issues

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevan.ui.CreateIssueError
import com.pelvevan.ui.CreateIssueResponse
import com.pelvevan.ui.CreateIssueSuccess
import com.pelvevan.ui.SETTINGS_MANAGER
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.view.utils.AlmerexButton
import com.pelvevan.utils.httpClient
import com.pelvevan.utils.httpJson
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.name
import kotlin.io.path.readText

/**
 * The issue service's address: the setting `pelvevan.issues.url`, else the stand-in's on this machine.
 */
val ISSUE_SERVICE_URL: String
    get() = System.getProperty("pelvevan.issues.url") ?: "http://127.0.0.1:8082"

/**
 * What the client sends to the issue service.
 */
@Serializable
data class CreateIssueRequest(
    val title: String,
    val description: String,
    val clientVersion: String,
    val crashReport: String? = null,
)

/**
 * The newest crash file that IssueTracker wrote beside the settings, if any.
 */
fun latestCrashFile(): Path? {
    /**
     * Crash files are looked for in the settings file's folder. If the settings file has no parent
     * folder, or that folder does not exist, the result is null.
     */
    val folder = SETTINGS_MANAGER.file.parent
    if (folder == null || !Files.isDirectory(folder)) return null
    /**
     * use closes the stream that Files.list opens. Only files named crash-*.txt count; the one
     * modified last wins, and the result is null when none match.
     */
    return Files.list(folder).use { files ->
        files.filter { it.name.startsWith("crash-") && it.name.endsWith(".txt") }
            .toList().maxByOrNull { it.getLastModifiedTime() }
    }
}

/**
 * Posts the report to the issue service and returns its answer; a service that can't be reached, or
 * answers in another form, is a [CreateIssueError] with the cause.
 */
suspend fun createIssue(request: CreateIssueRequest): CreateIssueResponse = try {
    // The body is sent as JSON, and the answer is read as text and decoded here. The HTTP status
    // is not checked, so any body that decodes as a CreateIssueResponse is returned, and a body
    // that does not decode throws into the catch.
    val answer = httpClient.post("$ISSUE_SERVICE_URL/issues") {
        contentType(ContentType.Application.Json)
        setBody(request)
    }.bodyAsText()
    httpJson.decodeFromString(CreateIssueResponse.serializer(), answer)
} catch (e: Exception) {
    // Falls back to the exception's class name when the exception has no message.
    CreateIssueError("The issue could not be sent: ${e.message ?: e::class.simpleName}")
}

/**
 * A dialog over the screen that sends a report to the issue service, with the newest crash file, and
 * shows the answer.
 */
@Composable
fun CreateIssueDialogComponent(
    clientVersion: String,
    crashFile: Path?,
    onDismiss: () -> Unit,
) {
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var response by remember { mutableStateOf<CreateIssueResponse?>(null) }
    val scope = rememberCoroutineScope()
    // The half-transparent box covers the whole screen. Its click handler does nothing and shows
    // no ripple, but it takes the clicks, so they do not reach the screen below.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AlmerexTheme.black.copy(alpha = 0.5f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(560.dp)
                .background(AlmerexTheme.rulebookPaper)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Report an issue", color = AlmerexTheme.contentTextColor, fontSize = 28.sp, fontFamily = AlmerexTheme.fontFamily())
            // The response decides the view: null shows the form, and any answer shows the result.
            when (val answer = response) {
                null -> {
                    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
                    OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("What happened?") }, minLines = 4)
                    Text(
                        text = crashFile?.let { "Crash report attached: ${it.name}" } ?: "No crash report to attach",
                        color = AlmerexTheme.contentTextColor,
                        fontSize = 14.sp,
                    )
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)) {
                        AlmerexButton("Cancel", onDismiss)
                        // Sending needs a title that is not blank; the description may be empty.
                        // While a send is running, the button is disabled and reads Sending...
                        AlmerexButton(if (sending) "Sending..." else "Send", enabled = !sending && title.isNotBlank(), onClick = {
                            sending = true
                            scope.launch {
                                // The crash file is read only when Send is pressed, so the latest
                                // text goes out. A file that cannot be read is sent as no report,
                                // and the send still goes ahead.
                                val crashReport = crashFile?.let { runCatching { it.readText() }.getOrNull() }
                                // createIssue catches its own failures, so sending is reset after
                                // each attempt.
                                response = createIssue(CreateIssueRequest(title, description, clientVersion, crashReport))
                                sending = false
                            }
                        })
                    }
                }
                else -> {
                    // Only an error gets the red banner with the exclamation mark.
                    if (answer is CreateIssueError) {
                        Box(Modifier.fillMaxWidth().background(AlmerexTheme.rulebookRed)) {
                            ComposableSingletonsCreateIssueDialogComponentKt.exclamationMark()
                        }
                    }
                    // A success is shown in the normal text colour, and any other answer in red.
                    Text(
                        text = answer.message,
                        color = if (answer is CreateIssueSuccess) AlmerexTheme.contentTextColor else AlmerexTheme.rulebookRed,
                        fontSize = 18.sp,
                    )
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)) {
                        // Try again appears only after an error. Clearing the response brings back
                        // the form, with the title and description still held in their state.
                        if (answer is CreateIssueError) AlmerexButton("Try again", onClick = { response = null })
                        AlmerexButton("Close", onDismiss)
                    }
                }
            }
        }
    }
}
