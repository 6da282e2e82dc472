// Replacement for the language-client library: a launcher that can release what it holds.
package dev.j_a.ide.lsp4j.jsonrpc

import org.eclipse.lsp4j.jsonrpc.Launcher

interface ShutdownAwareLauncher<T> : Launcher<T> {
    /** Stops listening and closes the connection and its threads. */
    fun shutdown()
}
