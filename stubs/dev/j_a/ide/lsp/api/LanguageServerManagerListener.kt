// Replacement for the language-client library: what happens to a project's language servers.
package dev.j_a.ide.lsp.api

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

interface LanguageServerManagerListener {
    fun serverStarted(configuration: LanguageServerConfiguration<*>) {}

    fun serverRestarted(configuration: LanguageServerConfiguration<*>) {}

    fun serverCrashed(descriptor: LanguageServerDescriptor<*>) {}

    fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, failedStartAttempts: Int, error: Throwable) {}

    fun serverTerminated(descriptor: LanguageServerDescriptor<*>) {}

    fun tooManyStartAttempts(descriptor: LanguageServerDescriptor<*>) {}

    companion object {
        @JvmField
        val TOPIC = Topic("language server manager events", LanguageServerManagerListener::class.java)
    }
}
