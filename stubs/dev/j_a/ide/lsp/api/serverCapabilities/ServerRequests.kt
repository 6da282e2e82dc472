// Replacement for the language-client library: the LSP methods it sends.
package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams

/** An LSP request or notification whose parameters are [P]. */
class ServerRequest<P>(val method: String)

object ServerRequests {
    object TextSync {
        val didOpen = ServerRequest<DidOpenTextDocumentParams>("textDocument/didOpen")
        val didChange = ServerRequest<DidChangeTextDocumentParams>("textDocument/didChange")
        val didClose = ServerRequest<DidCloseTextDocumentParams>("textDocument/didClose")
    }
}
