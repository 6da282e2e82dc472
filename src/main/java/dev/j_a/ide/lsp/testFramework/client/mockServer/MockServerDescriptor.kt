/*
 * Fixes the client-facing interface of CustomMockServerDescriptor to the plain lsp4j
 * LanguageServer and lets the caller pick the mock implementation class.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerSupport
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.services.LanguageServer

open class MockServerDescriptor(
    project: Project,
    serverSupport: LanguageServerSupport,
    scope: CoroutineScope,
    serverType: Class<out BaseMockLanguageServer>,
) : CustomMockServerDescriptor<LanguageServer, BaseMockLanguageServer>(
    project,
    serverSupport,
    scope,
    LanguageServer::class.java,
    serverType,
) {
    /**
     * With no class given, the mock defaults to BaseMockLanguageServer.
     */
    constructor(
        project: Project,
        serverSupport: LanguageServerSupport,
        scope: CoroutineScope,
    ) : this(project, serverSupport, scope, BaseMockLanguageServer::class.java)
}
