/*
 * A suspend function value that ignores its scope argument and moves the editor's caret to the
 * offset given at construction.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.editor.Editor
import kotlinx.coroutines.CoroutineScope

internal class LanguageServerProjectTestMoveCaretClosure(
    private val editor: Editor,
    private val appliedCaretOffset: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        editor.caretModel.moveToOffset(appliedCaretOffset)
    }
}
