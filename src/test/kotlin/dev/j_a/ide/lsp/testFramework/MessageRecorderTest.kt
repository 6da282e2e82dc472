/*
 * Tests the message recorder. It must hold the requests, responses and notifications of the server
 * handshake, and a wait matches only messages that arrive after the wait was set up. A wait with
 * no match throws a timeout, and close must empty all three lists.
 */
package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.TimeoutException
import kotlin.time.Duration.Companion.milliseconds
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.FileCreate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MessageRecorderTest : BaseMockServerDescriptorProjectTest() {
    /**
     * A request type built from the method name, used here only to match recorded requests.
     */
    private val willCreateFiles = ServerRequest<CreateFilesParams>("workspace/willCreateFiles")

    @Test
    fun `messages in both directions are recorded, and a wait ends on the first match after it was set up`() {
        val workspace = waitForMockServer().remoteServerInterface.workspaceService
        // single fails unless initialize was recorded exactly once.
        val initialize = messageRecorder.requests.single { it.method == "initialize" }
        assertTrue(messageRecorder.responses.any { it.id == initialize.id })
        assertTrue(messageRecorder.notifications.any { it.method == "initialized" })

        messageRecorder.waitForRequest(request = willCreateFiles) {
            workspace.willCreateFiles(CreateFilesParams(listOf(FileCreate("file:///first")))).get(10, SECONDS)
        }
        // This wait is set up after the first request was already sent, so it must match the
        // second one.
        val next = messageRecorder.waitForRequest(willCreateFiles)
        // Matches the first later response whose result is null, expected here to be the reply to
        // the second willCreateFiles.
        val answered = messageRecorder.waitForResponse({ it.result == null })
        workspace.willCreateFiles(CreateFilesParams(listOf(FileCreate("file:///second")))).get(10, SECONDS)

        assertEquals("file:///second", (next.await().params as CreateFilesParams).files.single().uri)
        answered.await()

        messageRecorder.close()
        assertTrue(messageRecorder.requests.isEmpty() && messageRecorder.responses.isEmpty() && messageRecorder.notifications.isEmpty())
    }

    @Test
    fun `a wait with no match in time throws TimeoutException`() {
        waitForMockServer()
        // No request of this method is ever sent, so await throws after 100 ms.
        assertThrows<TimeoutException> { messageRecorder.waitForRequest("no/such/method", 100.milliseconds).await() }
    }
}
