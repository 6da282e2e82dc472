/*
 * Checks openTextEditor on a document fixture. The caret marker is stripped from the text written
 * to both the file and the document, and the caret goes to the marker, to an explicit offset, or
 * stays where it is.
 */
package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.testFramework.client.fixtures.psiFileFixture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DocumentEditorTest : LanguageServerProjectTest() {
    private val file = sourceRootFixture.psiFileFixture("C.txt", "old")
    private val document = file.documentFixture()

    @Test
    fun `new content is saved without the caret marker, and the caret stands where it was`() {
        val editor = document.openTextEditor("ab<caret>c")
        assertEquals("abc", String(file.get().virtualFile.contentsToByteArray()))
        assertEquals("abc", editor.document.text)
        assertEquals(2, editor.caretModel.offset)

        assertEquals(3, document.openTextEditor("a<caret>bc", caretOffset = 3).caretModel.offset, "an explicit offset wins")
        // Since "xyz" has no marker, the caret keeps offset 3 from the previous call.
        assertEquals(3, document.openTextEditor("xyz").caretModel.offset, "with no marker and no offset the caret stays")
        assertEquals("xyz", editor.document.text)
    }
}
