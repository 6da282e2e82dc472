// Replacement for the language-client library: what a plugin tells of its language server.
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

abstract class LanguageServerDescriptor<T : LanguageServer>(val project: Project, val serverSupport: LanguageServerSupport) {
    /** Whether this descriptor's server handles [file]. */
    abstract fun isSupported(file: VirtualFile): Boolean

    /**
     * Builds the launcher that joins [client] to a server. [onServerProcessTermination] takes the exit code and
     * output of a server process that ended.
     */
    abstract fun createServerLauncher(
        client: LanguageClient,
        clientShutdown: Runnable,
        onServerProcessTermination: (Int, String) -> Unit,
    ): ShutdownAwareLauncher<T>
}

/** A descriptor whose remote server has the interface [serverType]. */
abstract class CustomLanguageServerDescriptor<T : LanguageServer>(
    project: Project,
    serverSupport: LanguageServerSupport,
    val serverType: Class<out T>,
) : LanguageServerDescriptor<T>(project, serverSupport)
