// Replacement for the language-client library: a plugin's support of a language server.
package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

interface LanguageServerSupport {
    val id: String

    /** Called when an editor opens [file]; [serverStarter] starts the server of a descriptor. */
    fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerStarter)

    fun interface LanguageServerStarter {
        fun ensureStarted(descriptor: LanguageServerDescriptor<*>)
    }
}

abstract class BaseLanguageServerSupport(override val id: String, private val displayName: String) : LanguageServerSupport {
    /** Lives as long as the application. */
    val pluginScope: CoroutineScope = CoroutineScope(SupervisorJob() + CoroutineName(displayName))

    override fun toString() = "$displayName($id)"
}
