// Replacement for the language-client library: the application's registry of language server supports.
package dev.j_a.ide.lsp.impl.registry

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

class DefaultLanguageServerSupportRegistry : LanguageServerSupportRegistry {
    private val supports = CopyOnWriteArrayList<LanguageServerSupport>()

    val registered: List<LanguageServerSupport>
        get() = supports.toList()

    /** Registers [support] until it is removed or [scope] ends. */
    fun register(support: LanguageServerSupport, scope: CoroutineScope) {
        supports.addIfAbsent(support)
        scope.coroutineContext.job.invokeOnCompletion { remove(support) }
    }

    override fun remove(support: LanguageServerSupport) {
        supports.remove(support)
    }

    companion object {
        val instance: DefaultLanguageServerSupportRegistry
            get() = ApplicationManager.getApplication().service()

        suspend fun getInstanceAsync(): DefaultLanguageServerSupportRegistry = instance
    }
}
