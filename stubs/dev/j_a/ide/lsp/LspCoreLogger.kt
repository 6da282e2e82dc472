// Replacement for the language-client library: its core logger.
package dev.j_a.ide.lsp

import com.intellij.openapi.diagnostic.Logger

val lspCoreLogger: Logger = Logger.getInstance("dev.j_a.ide.lsp")
