/*
 * Sets up project tests against a mock language server. By default it uses MockServerDescriptor
 * with a support named "mock-server" and passes both to LanguageServerDescriptorProjectTest. It
 * also lets tests wait for the mock server's setup.
 */
package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.testFramework.client.mockServer.BaseMockLanguageServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.CustomMockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerSetup

import org.eclipse.lsp4j.services.LanguageServer

/**
 * Both parameters have defaults, so a subclass can override only one of them; the order is the
 * reverse of the parent constructor's.
 */
abstract class BaseMockServerDescriptorProjectTest(
    descriptorType: Class<out CustomMockServerDescriptor<LanguageServer, BaseMockLanguageServer>> = MockServerDescriptor::class.java,
    serverSupport: MockLanguageServerSupport = MockLanguageServerSupport("mock-server"),
) : LanguageServerDescriptorProjectTest<
        LanguageServer,
        CustomMockServerDescriptor<LanguageServer, BaseMockLanguageServer>,
    >(serverSupport, descriptorType) {
    /**
     * Reads the descriptor through its fixture and waits within testScope, returning a setup typed
     * with BaseMockLanguageServer.
     */
    fun waitForMockServer(): MockServerSetup<LanguageServer, BaseMockLanguageServer> =
        languageServerDescriptor.waitForMockServer(testScope)
}
