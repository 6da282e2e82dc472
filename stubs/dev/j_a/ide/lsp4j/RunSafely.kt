// Replacement for the language-client library: runs a step whose failure must not stop the caller.
package dev.j_a.ide.lsp4j

import dev.j_a.ide.lsp.lspCoreLogger
import kotlin.coroutines.cancellation.CancellationException

object RunSafely {
    /** Runs [block]; an Exception is logged as a warning, cancellation passes through. */
    inline fun runSafely(block: () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            lspCoreLogger.warn("Ignored failure", e)
        }
    }
}
