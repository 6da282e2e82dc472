// Replacement for the language-client library: starts a project's LanguageServerManager when the project opens.
package dev.j_a.ide.lsp.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import dev.j_a.ide.lsp.api.LanguageServerManager

/** Registered in META-INF/services, so the manager sees every editor opened in the project. */
class LanguageServerManagerStartup : ProjectActivity {
    override suspend fun execute(project: Project) {
        LanguageServerManager.getInstance(project)
    }
}
