// Replacement for the language-client library: a running, initialized language server.
package dev.j_a.ide.lsp.api

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import org.eclipse.lsp4j.services.LanguageServer

class LanguageServerConfiguration<T : LanguageServer>(
    val descriptor: LanguageServerDescriptor<out T>,
    val serverLauncher: ShutdownAwareLauncher<out T>,
)
