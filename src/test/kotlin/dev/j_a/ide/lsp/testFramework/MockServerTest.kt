/*
 * Tests mock servers built from descriptor classes. CompletingDescriptor's mock must answer
 * completion over the pipes and add hover to the default capabilities, and a mock with a no-arg
 * constructor must run from mockServerDescriptor. Cancelling the mock's scope must fail a pending
 * hover with ResponseErrorException, and MockServerDescriptor must refuse a support of another
 * type.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.BaseLanguageServerSupport
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.fixtures.mockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.fixtures.waitForMockServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.createDefaultMockServerCapabilities
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerDescriptor
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.cancel
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MockServerTest : MockLanguageServerTest<CompletingMockServer>(CompletingDescriptor::class.java) {
    /**
     * A second descriptor with id "no-arg" and NoArgDescriptor, apart from the class's
     * CompletingDescriptor.
     */
    private val noArgDescriptor = projectFixture.mockServerDescriptor(NoArgDescriptor::class.java, id = "no-arg")

    @Test
    fun `the remote server answers through the pipes from the local mock, with customized capabilities`() {
        val setup = waitForMockServer()
        // Waits for the mock's initialized notification before the completion request is sent.
        setup.localMockServer.waitForInitialized()

        // The request goes through the remote interface, and the answer must be the mock's single
        // item.
        val items = setup.remoteServerInterface.textDocumentService.completion(CompletionParams()).get(10, SECONDS).left
        assertEquals(listOf("from-mock"), items.map { it.label })
        val capabilities = setup.localMockServer.serverCapabilities
        assertTrue(capabilities.hoverProvider.left)
        // customize set only hover, so the trigger characters must still equal the defaults.
        assertEquals(createDefaultMockServerCapabilities().completionProvider.triggerCharacters, capabilities.completionProvider.triggerCharacters)
    }

    @Test
    fun `a mock server with a no-arg constructor runs from the fixture`() {
        assertInstanceOf(NoArgMockServer::class.java, noArgDescriptor.waitForMockServer(testScope).localMockServer)
    }

    @Test
    fun `cancelling the mock's scope cancels its cancellable response`() {
        val setup = waitForMockServer()
        val hover = setup.remoteServerInterface.textDocumentService.hover(HoverParams())
        // Waits until the mock's hover handler runs, so the cancellation below hits a pending
        // response.
        setup.localMockServer.hoverStarted.get(10, SECONDS)

        // Ending the scope must stop awaitCancellation in the hover handler and fail the client's
        // future.
        setup.localMockServer.testScope.cancel()

        val failure = assertThrows<ExecutionException> { hover.get(10, SECONDS) }
        assertInstanceOf(ResponseErrorException::class.java, failure.cause)
    }

    @Test
    fun `a support that is not a MockLanguageServerSupport is refused`() {
        val other = object : BaseLanguageServerSupport("other", "Other") {
            override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerSupport.LanguageServerStarter) {}
        }
        // The constructor checks the support's type and throws with the message asserted below.
        val refused = assertThrows<IllegalArgumentException> { MockServerDescriptor(project, other, testScope) }
        assertEquals("$other must be a MockLanguageServerSupport", refused.message)
    }
}
