package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import dev.j_a.ide.lsp.testFramework.client.fixtures.psiFileFixture
import java.nio.file.Path
import kotlinx.coroutines.isActive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LanguageServerProjectTestTest : LanguageServerProjectTest() {
    private val file = sourceRootFixture.psiFileFixture("A.txt", "a")

    @Test
    fun `each test gets an open project, a module and a source root in a fresh temp folder`() {
        val root = tempPathFixture.get()
        assertTrue(roots.add(root), "$root was used by another test")
        assertTrue(project.isOpen)
        assertEquals(root.toString(), project.basePath)
        assertSame(project, module.project)
        assertEquals(root.resolve("src"), sourceRoot.virtualFile.toNioPath())
        assertTrue(sourceRoot.virtualFile in module.sourceRoots)
        assertTrue(testScope.isActive)
    }

    @Test
    fun `editors opened in a test are closed and dropped from history`() {
        assertTrue(roots.add(tempPathFixture.get()))
        file.openTextEditor()
        assertTrue(file.get().virtualFile in project.service<EditorHistoryManager>().fileList)

        closeAllEditors()

        assertEquals(0, project.service<FileEditorManager>().openFiles.size)
        assertFalse(file.get().virtualFile in project.service<EditorHistoryManager>().fileList)
    }

    private companion object {
        val roots = mutableSetOf<Path>()
    }
}
