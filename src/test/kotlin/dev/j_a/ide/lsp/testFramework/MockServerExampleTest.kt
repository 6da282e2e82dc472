package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.testFramework.client.fixtures.psiFileFixture
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The kind of test a plugin author writes: the mock server gets didOpen for a file opened in an editor. */
class MockServerExampleTest : BaseMockServerDescriptorProjectTest() {
    private val file = sourceRootFixture.psiFileFixture("Example.txt", "hello")

    @Test
    fun `opening a file sends didOpen to the mock server`() {
        waitForMockServer()

        // The wait is set up before the editor opens. Setting it up afterwards could miss the
        // didOpen.
        val didOpen = messageRecorder.waitForNotification(ServerRequests.TextSync.didOpen)
        file.openTextEditor()

        val params = didOpen.await().params as DidOpenTextDocumentParams
        assertEquals(file.get().virtualFile.url, params.textDocument.uri)
        assertEquals("hello", params.textDocument.text)
    }
}
