/*
 * Checks what LanguageServerProjectTest gives each test: a fresh temp folder as project base, a
 * module with a "src" source root, an active test scope, and editors that are closed and dropped
 * from history. The companion set collects each temp root, so a folder handed to two tests fails
 * the add. StaticFixtureTest checks that a fixture held in a base class's companion stays alive
 * across repeated tests.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.testFramework.client.annotations.LanguageServerTest
import dev.j_a.ide.lsp.testFramework.client.fixtures.psiFileFixture
import dev.j_a.ide.lsp.testFramework.fixtures.tempPathFixture
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.isActive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.RepeatedTest
import org.junit.jupiter.api.Test

class LanguageServerProjectTestTest : LanguageServerProjectTest() {
    private val file = sourceRootFixture.psiFileFixture("A.txt", "a")

    @Test
    fun `each test gets an open project, a module and a source root in a fresh temp folder`() {
        val root = tempPathFixture.get()
        // add returns false if this folder is already in the set from another test.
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
        // Opening the file puts it in the editor history, which closeAllEditors must then clear.
        assertTrue(file.get().virtualFile in project.service<EditorHistoryManager>().fileList)

        closeAllEditors()

        assertEquals(0, project.service<FileEditorManager>().openFiles.size)
        assertFalse(file.get().virtualFile in project.service<EditorHistoryManager>().fileList)
    }

    private companion object {
        /**
         * Held in the companion, so its entries persist across the tests of the class. Nothing
         * ever clears it.
         */
        val roots = mutableSetOf<Path>()
    }
}

/** A base class whose only fixture is static. */
@LanguageServerTest
abstract class StaticFixtureBase {
    companion object {
        @JvmField
        val sharedPathFixture: TestFixture<Path> = tempPathFixture()
    }
}

class StaticFixtureTest : StaticFixtureBase() {
    @RepeatedTest(2)
    fun `a static fixture inherited from the base class lives for all tests of the class`() {
        // Both repetitions need the directory, so the fixture must not be torn down after the
        // first.
        assertTrue(Files.isDirectory(sharedPathFixture.get()))
    }
}
