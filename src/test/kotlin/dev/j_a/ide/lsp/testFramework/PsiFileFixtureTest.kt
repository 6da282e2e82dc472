/*
 * Checks psiFileFixture: the file must be created under the source root with the given text and
 * open in the selected editor. checkedSourceRoot wraps the source root fixture, so its teardown
 * runs after that of the file fixture built on it, and that teardown asserts that B.txt was
 * deleted.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.testFramework.junit5.fixture.testFixture
import dev.j_a.ide.lsp.testFramework.client.fixtures.psiFileFixture
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class PsiFileFixtureTest : LanguageServerProjectTest() {
    /** The source root, checked once the file fixture on it is torn down. */
    private val checkedSourceRoot = testFixture {
        val directory = init(sourceRootFixture)
        initialized(directory) {
            assertFalse(Files.exists(directory.virtualFile.toNioPath().resolve("B.txt")), "B.txt must be deleted after the test")
        }
    }
    private val file = checkedSourceRoot.psiFileFixture("B.txt", "content of B")

    @Test
    fun `the file is made under the source root and opens in a focused editor`() {
        val virtualFile = file.get().virtualFile
        // The path must be exactly the source root plus the file name, with no folder between.
        assertEquals(sourceRoot.virtualFile.toNioPath().resolve("B.txt"), virtualFile.toNioPath())
        assertEquals("content of B", String(virtualFile.contentsToByteArray()))

        val editor = file.openTextEditor()

        assertEquals("content of B", editor.document.text)
        // openTextEditor must leave the new editor as the selected one.
        assertSame(editor, project.service<FileEditorManager>().selectedTextEditor)
    }
}
