/*
 * Builds the capabilities a mock server reports unless customize changes them: UTF-16 positions,
 * incremental sync with open, close, will-save and save notifications that include text,
 * completion with resolve and label details, signature help, definition with work-done progress,
 * and an empty workspace section. JvmName places the function under the BaseMockLanguageServerKt
 * class name for Java callers.
 */
@file:JvmName("BaseMockLanguageServerKt")

package dev.j_a.ide.lsp.testFramework.client.mockServer

import org.eclipse.lsp4j.CompletionItemOptions
import org.eclipse.lsp4j.CompletionOptions
import org.eclipse.lsp4j.DefinitionOptions
import org.eclipse.lsp4j.SaveOptions
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.SignatureHelpOptions
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TextDocumentSyncOptions
import org.eclipse.lsp4j.WorkspaceServerCapabilities
import org.eclipse.lsp4j.jsonrpc.messages.Either

public fun createDefaultMockServerCapabilities(): ServerCapabilities = ServerCapabilities().apply {
    positionEncoding = "utf-16"
    setTextDocumentSync(
        TextDocumentSyncOptions().apply {
            // Clients send only the changed ranges in didChange, not the whole text.
            change = TextDocumentSyncKind.Incremental
            openClose = true
            willSave = true
            // The right side of the Either carries full SaveOptions rather than a plain boolean.
            save = Either.forRight(
                SaveOptions().apply {
                    includeText = true
                },
            )
        },
    )
    completionProvider = CompletionOptions().apply {
        // Typing any of these characters asks the server for completions.
        triggerCharacters = listOf(".", ",", "(")
        resolveProvider = true
        completionItem = CompletionItemOptions().apply {
            labelDetailsSupport = true
        }
    }
    signatureHelpProvider = SignatureHelpOptions().apply {
        triggerCharacters = listOf("(", ",")
        retriggerCharacters = listOf("(", ",")
    }
    definitionProvider = Either.forRight(
        DefinitionOptions().apply {
            workDoneProgress = true
        },
    )
    workspace = WorkspaceServerCapabilities()
}
