/*
 * Opens a file in a focused text editor as a suspend function value, for callers that need a
 * non-null Editor. The CoroutineScope argument is unused.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

internal class LanguageServerProjectTestOpenTextEditorClosure(
    private val receiver: LanguageServerProjectTest,
    private val file: VirtualFile,
) : suspend (CoroutineScope) -> Editor {
    override suspend fun invoke(scope: CoroutineScope): Editor {
        val fileDescriptor = OpenFileDescriptor(receiver.project, file)
        // requireNotNull throws IllegalArgumentException when no text editor opens, so callers
        // never receive null.
        return requireNotNull(receiver.project.service<FileEditorManager>().openTextEditor(fileDescriptor, true))
    }
}
