/*
 * Tests document synchronization with a mock server. Opening, editing and closing an editor must
 * send didOpen, didChange with the version raised by one, and didClose, and the waitForDid…
 * variants must return their block's own result. The second test calls the mock's handlers
 * directly and reads the warnings it prints. warningsAbout captures those warnings by swapping
 * System.err for the duration of the block.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.application.writeAction
import dev.j_a.ide.lsp.testFramework.client.fixtures.psiFileFixture
import dev.j_a.ide.lsp.testFramework.client.mockServer.BaseMockLanguageServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerDescriptor
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class DocumentSyncTest : MockLanguageServerTest<BaseMockLanguageServer>(MockServerDescriptor::class.java) {
    private val file = sourceRootFixture.psiFileFixture("D.txt", "one")

    @Test
    fun `opening, editing and closing an editor sends didOpen, didChange and didClose`() {
        // The server is awaited before any editor opens, so the didOpen wait below observes a
        // running server.
        waitForMockServer()
        val uri = file.get().virtualFile.url

        val opened = waitForDidOpenMessage { file.openTextEditor() }.params as DidOpenTextDocumentParams
        assertEquals(TextDocumentItem(uri, "txt", opened.textDocument.version, "one"), opened.textDocument)

        // A second openTextEditor call supplies the editor whose document the next steps change.
        val document = file.openTextEditor().document
        // The document may change only inside a write action. runBlocking runs the suspending
        // writeAction from this plain block.
        val changed = waitForDidChangeMessage { runBlocking { writeAction { document.setText("two") } } }.params as DidChangeTextDocumentParams
        // The version must be exactly one above the opened version, e.g. 1 when the file was
        // opened at 0.
        assertEquals(VersionedTextDocumentIdentifier(uri, opened.textDocument.version + 1), changed.textDocument)
        // setText must arrive as one content change that carries the whole new text.
        assertEquals("two", changed.contentChanges.single().text)

        val closed = waitForDidCloseMessage { closeAllEditors() }.params as DidCloseTextDocumentParams
        assertEquals(uri, closed.textDocument.uri)

        // The variants without "Message" return what the block returns, so each must give back
        // this same instance.
        val result = NotificationMessage()
        assertSame(result, waitForDidOpen { file.openTextEditor(); result })
        assertSame(result, waitForDidChange { runBlocking { writeAction { document.setText("three") } }; result })
        assertSame(result, waitForDidClose { closeAllEditors(); result })
    }

    @Test
    fun `the mock warns of a document opened twice, or changed or closed unopened`() {
        val mock = waitForMockServer().localMockServer
        val uri = "file:///unopened.txt"
        val open = DidOpenTextDocumentParams(TextDocumentItem(uri, "txt", 1, ""))
        val close = DidCloseTextDocumentParams(TextDocumentIdentifier(uri))

        // The first open is accepted, and the second warns "already managed". The first close
        // removes the document, so the change and the second close each warn "not managed", giving
        // three warnings in that order.
        val warnings = warningsAbout(uri) {
            mock.didOpen(open)
            mock.didOpen(open)
            mock.didClose(close)
            mock.didChange(DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(uri, 2), emptyList()))
            mock.didClose(close)
        }

        assertEquals(
            listOf("Document is already managed: $uri", "Document is not managed: $uri", "Document is not managed: $uri"),
            warnings,
        )
    }

    /** The warnings that [block] writes to standard error about [uri]. */
    private fun warningsAbout(uri: String, block: () -> Unit): List<String> {
        val buffer = ByteArrayOutputStream()
        val standardError = System.err
        // Autoflush is on, so each printed line reaches the buffer before it is read.
        System.setErr(PrintStream(buffer, true))
        try {
            block()
        } finally {
            // The original stream is restored even when the block throws.
            System.setErr(standardError)
        }
        // Keeps only WARN lines that mention the uri and drops everything up to the first "] ".
        // For example, a line like "WARN [x] Document is not managed: u" yields "Document is not
        // managed: u".
        return buffer.toString().lines().filter { it.startsWith("WARN") && uri in it }.map { it.substringAfter("] ") }
    }
}
