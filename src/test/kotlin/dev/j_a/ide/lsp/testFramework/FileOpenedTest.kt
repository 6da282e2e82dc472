/*
 * Tests a MockLanguageServerSupport with id "files". Opening an editor must hand the file and a
 * server starter to the support, and waitForFileOpened returns that starter. Calling ensureStarted
 * on the starter must start the server and send didOpen for the file. The second test checks that
 * a predicate with no match times out, and that the single-file form rejects a file reported
 * twice.
 */
package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStart
import dev.j_a.ide.lsp.testFramework.client.fixtures.psiFileFixture
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FileOpenedTest : BaseMockServerDescriptorProjectTest(serverSupport = MockLanguageServerSupport("files")) {
    private val file = sourceRootFixture.psiFileFixture("E.txt", "e")

    /**
     * The descriptor's support, cast to the mock type that offers waitForFileOpened.
     */
    private val support: MockLanguageServerSupport
        get() = languageServerDescriptor.serverSupport as MockLanguageServerSupport

    @Test
    fun `opening an editor hands the file and a starter that starts the server to the support`() {
        file.openTextEditor()
        val starter = support.waitForFileOpened(file.get().virtualFile)
        // The predicate form returns a list of starters for matching files, here only the one for
        // E.txt.
        assertEquals(listOf(starter), support.waitForFileOpened { it.name == "E.txt" })

        val didOpen = messageRecorder.waitForNotification(ServerRequests.TextSync.didOpen)
        // This wait wraps the start in its block and returns a result whose descriptor is checked.
        // The earlier didOpen wait is awaited afterwards for the URI.
        val configuration = messageRecorder.waitForNotification(ServerRequests.TextSync.didOpen) {
            languageServerDescriptor.waitForLanguageServerStart(testScope) { starter.ensureStarted(languageServerDescriptor) }
        }

        assertSame(languageServerDescriptor, configuration.descriptor)
        assertEquals(file.get().virtualFile.url, (didOpen.await().params as DidOpenTextDocumentParams).textDocument.uri)
    }

    @Test
    fun `no matching file in time fails, and one file opened twice fails the single-file form`() {
        file.openTextEditor()
        // A predicate that never matches makes the wait throw after 100 ms.
        assertThrows<TimeoutCancellationException> { support.waitForFileOpened(100.milliseconds) { false } }

        closeAllEditors()
        file.openTextEditor()
        // After the close and reopen, the same file was reported twice, so the single-file form
        // throws IllegalArgumentException.
        assertThrows<IllegalArgumentException> { support.waitForFileOpened(file.get().virtualFile) }
    }
}
