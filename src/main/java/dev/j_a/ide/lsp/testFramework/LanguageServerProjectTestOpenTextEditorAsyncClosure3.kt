package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.editor.Editor
import kotlinx.coroutines.CoroutineScope

internal class LanguageServerProjectTestOpenTextEditorAsyncClosure3(
    private val editor: Editor,
    private val appliedCaretOffset: Int?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // appliedCaretOffset must be set here. The !! throws NullPointerException on null.
        editor.caretModel.moveToOffset(appliedCaretOffset!!)
    }
}
