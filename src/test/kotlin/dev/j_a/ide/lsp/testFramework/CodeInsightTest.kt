/*
 * Checks that a lookup item is added in an editor opened twice on the same document: insert keeps
 * the "Baz" after the caret, and replace removes it.
 */
package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.testFramework.client.fixtures.psiFileFixture
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CodeInsightTest : BaseMockServerDescriptorProjectTest() {
    private val document = sourceRootFixture.psiFileFixture("F.txt", "").documentFixture()

    @Test
    fun `a lookup item is inserted at the caret, or replaces the identifier after it`() = runBlocking {
        // The caret stands after "foo.ba", so "barista" takes the place of the typed prefix "ba".
        document.openTextEditorAsync("foo.ba<caret>Baz")
        codeInsight.showLookup("barista")
        codeInsight.finishLookupWithInsert()
        assertEquals("foo.baristaBaz", codeInsight.documentText())

        document.openTextEditorAsync("foo.ba<caret>Baz")
        codeInsight.showLookup("barista")
        // Replace consumes the "Baz" after the caret.
        codeInsight.finishLookupWithReplace()
        assertEquals("foo.barista", codeInsight.documentText())
    }
}
