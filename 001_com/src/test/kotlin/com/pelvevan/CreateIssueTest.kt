/*
 * Runs createIssue against a local IssueStub whose address is set as a system property. A full
 * report succeeds and its crash text lands in the stub's folder. A blank title comes back as the
 * service's error. Once the stub is stopped, the call fails with a "could not be sent" error.
 */
package com.pelvevan

import com.pelvevan.ui.CreateIssueError
import com.pelvevan.ui.CreateIssueSuccess
import com.pelvevan.ui.menu.components.issues.CreateIssueRequest
import com.pelvevan.ui.menu.components.issues.createIssue
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import stubs.issues.IssueStub

class CreateIssueTest {
    @Test
    fun `a report with its crash file reaches the service and its answer comes back, the service error and a stopped service are errors`(@TempDir folder: Path) = runBlocking {
        val service = IssueStub(folder)
        // start returns the port the stub listens on, which the URL is built from.
        System.setProperty("pelvevan.issues.url", "http://127.0.0.1:${service.start()}")
        try {
            val sent = createIssue(CreateIssueRequest("Crash on start", "It closed", "1.0", "java.lang.IllegalStateException: boom"))
            assertIs<CreateIssueSuccess>(sent)
            assertContains(folder.listDirectoryEntries().single().readText(), "IllegalStateException: boom")

            val refused = createIssue(CreateIssueRequest(" ", "", "1.0"))
            assertEquals(CreateIssueError("The report needs a title."), refused)
        } finally {
            // Stopped in finally so the stub ends even if a check fails; the call after it then
            // has no service to reach.
            service.stop()
        }
        val unreachable = createIssue(CreateIssueRequest("Crash on start", "", "1.0"))
        assertIs<CreateIssueError>(unreachable)
        assertContains(unreachable.message, "could not be sent")
    }
}
