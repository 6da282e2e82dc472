/*
 * Bundles one mock language server setup into a data class, which gives it value equality, copy
 * and destructuring over its four read-only properties.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The out R bound makes the configuration produce the same server interface type as
 * remoteServerInterface, and L must extend BaseMockLanguageServer.
 */
public data class MockServerSetup<R : LanguageServer, L : BaseMockLanguageServer>(
    public val remoteServerInterface: R,
    public val localMockServer: L,
    public val remoteClientInterface: LanguageClient,
    public val configuration: LanguageServerConfiguration<out R>,
)
