/*
 * Provides a JUnit 5 base class for tests that run language servers against a real project built
 * from fixtures. A temporary path feeds a project fixture, which is opened after creation. That
 * project feeds a module fixture, and the module feeds a source-root fixture; the getters read
 * these fixtures when called. Test code opens editors for PSI files or documents on the EDT, can
 * rewrite the file first and can place the caret, and waits for servers to start in the class's
 * coroutine scope. After each test every open editor is closed and its file dropped from editor
 * history.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.testFramework.IndexingTestUtil
import com.intellij.testFramework.junit5.fixture.TestFixture
import com.intellij.testFramework.junit5.fixture.moduleFixture
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.annotations.LanguageServerTest
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerTypeStart
import dev.j_a.ide.lsp.testFramework.client.fixtures.projectFixture
import dev.j_a.ide.lsp.testFramework.compatibility.sourceRootFixture
import dev.j_a.ide.lsp.testFramework.fixtures.TestCoroutineScope
import dev.j_a.ide.lsp.testFramework.fixtures.tempPathFixture
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.fail
import org.junit.jupiter.api.parallel.Execution
import org.junit.jupiter.api.parallel.ExecutionMode

/**
 * Tests run on the same thread, and each test is cut off after one minute.
 */
@LanguageServerTest
@Execution(ExecutionMode.SAME_THREAD)
@Timeout(value = 1, unit = TimeUnit.MINUTES)
abstract class LanguageServerProjectTest {

    /**
     * Must be set before waitForLanguageServerStart runs, since that method passes it on; reading
     * it earlier throws.
     */
    @TestCoroutineScope
    protected lateinit var testScope: CoroutineScope

    protected val tempPathFixture: TestFixture<Path> = tempPathFixture()
    protected val projectFixture: TestFixture<Project> = projectFixture(
        pathFixture = tempPathFixture,
        openAfterCreation = true,
    )
    protected val moduleFixture: TestFixture<Module> = projectFixture.moduleFixture(
        pathFixture = tempPathFixture,
    )

    /**
     * Fails the test instead of handing out a disposed project, so any use of a stale fixture
     * shows up at once.
     */
    val project: Project
        get() = projectFixture.get().also { project ->
            Assertions.assertFalse(project.isDisposed, "Project must not be disposed when it's accessed: $project")
        }
    protected val module: Module
        get() = moduleFixture.get()
    protected val sourceRootFixture: TestFixture<PsiDirectory> = moduleFixture.sourceRootFixture(
        pathFixture = tempPathFixture
    )

    protected val sourceRoot: PsiDirectory
        get() = sourceRootFixture.get()

    /**
     * Waits in testScope for the server type described by the receiver fixture to start, and
     * returns its configuration.
     */
    fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerStart(): LanguageServerConfiguration<out LanguageServer> {
        return waitForLanguageServerTypeStart(testScope)
    }

    /**
     * Blocks the calling thread while the PSI file's virtual file is opened in an editor on the
     * EDT.
     */
    @JvmName("openFileTextEditor")
    fun TestFixture<out PsiFile>.openTextEditor(): Editor = get().virtualFile.let {
        runBlocking {
            withContext(Dispatchers.EDT, LanguageServerProjectTestOpenTextEditorClosure(this@LanguageServerProjectTest, it))
        }
    }

    @JvmOverloads
    @JvmName("openDocumentTextEditor")
    fun TestFixture<out Document>.openTextEditor(updatedContentWithCaret: String? = null, caretOffset: Int? = null): Editor = runBlocking {
        openTextEditorAsync(updatedContentWithCaret, caretOffset)
    }

    @JvmName("openDocumentTextEditor")
    suspend fun TestFixture<out Document>.openTextEditorAsync(updatedContentWithCaret: String? = null, caretOffset: Int? = null): Editor {
        val document = get()

        // Locate the caret in the new content if present
        val initialCaretOffset = caretOffset
            ?: updatedContentWithCaret?.indexOf("<caret>")?.takeIf { it != -1 }

        @Suppress("KotlinConstantConditions")
        if (updatedContentWithCaret != null) {
            val file = FileDocumentManager.getInstance().getFile(document) ?: fail("The document has no file")
            writeAction {
                VfsUtil.saveText(file, updatedContentWithCaret.replace("<caret>", ""))
            }
            IndexingTestUtil.suspendUntilIndexesAreReady(project)
        }

        // The file is looked up again under a read action once any write has finished.
        val file = readAction {
            FileDocumentManager.getInstance().getFile(document)
        } ?: fail("The document has no file")

        // A null editor from the EDT call fails the test.
        val editor = withContext(Dispatchers.EDT, LanguageServerProjectTestOpenTextEditorAsyncEditorClosure(this@LanguageServerProjectTest, file))
            ?: fail("No text editor could be opened for $file")

        if (initialCaretOffset != null) {
            withContext(Dispatchers.EDT, LanguageServerProjectTestMoveCaretClosure(editor, initialCaretOffset))
        }

        return editor
    }

    /**
     * Passes only when block throws TimeoutException. A normal return fails the test, and the
     * assertion error from fail is not caught here. Any other exception propagates to the caller.
     */
    fun assertTimeout(block: () -> Unit) {
        try {
            block()
            fail("The operation did not cause a timeout")
        } catch (e: TimeoutException) {
            return
        }
    }

    /**
     * Editors are closed on the EDT, and the list of their files is returned from that step. Those
     * files are then removed from editor history under a read action, so no editor or history
     * entry carries over into the next test.
     */
    @AfterEach
    fun closeAllEditors() = runBlocking {
        val openedEditorFiles = withContext(Dispatchers.EDT) {
            val fileEditorManager = project.service<FileEditorManager>()
            val openedEditorFiles = fileEditorManager.openFiles

            for (openedFile in openedEditorFiles) {
                fileEditorManager.closeFile(openedFile)
            }
            openedEditorFiles
        }
        val editorHistoryManager = project.service<EditorHistoryManager>()
        readAction {
            for (openedFile in openedEditorFiles) {
                editorHistoryManager.removeFile(openedFile)
            }
        }
    }

}
