/*
 * Opens a file in a text editor through the project's FileEditorManager, packaged as a suspend
 * function value that takes a CoroutineScope. The scope argument is unused.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

internal class LanguageServerProjectTestOpenTextEditorAsyncEditorClosure(
    private val receiver: LanguageServerProjectTest,
    private val file: VirtualFile,
) : suspend (CoroutineScope) -> Editor? {
    override suspend fun invoke(scope: CoroutineScope): Editor? {
        // The true argument asks for focus. A null result is passed through unchanged when no text
        // editor could be opened.
        return receiver.project.service<FileEditorManager>()
            .openTextEditor(
                OpenFileDescriptor(receiver.project, file),
                true
            )
    }
}
