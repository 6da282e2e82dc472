// Replacement for the language-client library: the registry of language server supports.
package dev.j_a.ide.lsp.api.registry

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry

interface LanguageServerSupportRegistry {
    fun remove(support: LanguageServerSupport)

    companion object {
        suspend fun getInstanceAsync(): LanguageServerSupportRegistry = DefaultLanguageServerSupportRegistry.getInstanceAsync()
    }
}
