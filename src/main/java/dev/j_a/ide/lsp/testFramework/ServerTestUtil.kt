/*
 * Coroutine-friendly helpers for CodeInsightTestFixture. They read the editor document as a
 * snapshot string and finish the active completion lookup on the EDT.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.application.EDT
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun CodeInsightTestFixture.documentText(): String =
    editor.document.immutableCharSequence.toString()

/**
 * Finishing with '\n' inserts the completion, while the next helper finishes with '\t' to replace.
 */
suspend fun CodeInsightTestFixture.finishLookupWithInsert() =
    withContext(Dispatchers.EDT) { finishLookup('\n') }

suspend fun CodeInsightTestFixture.finishLookupWithReplace() =
    withContext(Dispatchers.EDT) { finishLookup('\t') }
