/*
 * Tests server lifecycle events with the mock server. Shutting down the launcher must be reported
 * as a crash, then as a restart with a new mock. Stopping the servers must send shutdown and exit,
 * remove the configuration, and close the launcher's pipes and executors. ServerStartFailureTest
 * uses FailingDescriptor, whose launcher creation always throws, to check the start failure and
 * the later too-many-restarts report.
 */
package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerCrash
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerRestart
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStartFailure
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerTermination
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerTooManyRestarts
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerLauncher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerLifecycleTest : BaseMockServerDescriptorProjectTest() {
    @Test
    fun `a server whose connection dies is reported crashed, then restarted`() {
        val crashed = waitForMockServer()

        // The crash wait is nested inside the restart wait, so both are set up before the launcher
        // shuts down.
        languageServerDescriptorFixture.waitForLanguageServerRestart(testScope) {
            languageServerDescriptorFixture.waitForLanguageServerCrash(testScope) {
                // Shutting down the launcher cuts the connection without going through the
                // manager's stop path.
                crashed.configuration.serverLauncher.shutdown()
            }
        }

        // After the restart, a new mock instance must serve the descriptor.
        assertNotSame(crashed.localMockServer, waitForMockServer().localMockServer)
    }

    @Test
    fun `a stopped server gets shutdown and exit, is reported terminated, and its pipes and threads are closed`() {
        val setup = waitForMockServer()
        val launcher = setup.configuration.serverLauncher as MockServerLauncher<*>
        // This wait is set up before stopping, so the exit notification sent during the stop is
        // caught.
        val exit = messageRecorder.waitForNotification("exit")

        languageServerDescriptorFixture.waitForLanguageServerTermination(testScope) {
            LanguageServerManager.getInstance(project).stopServers(languageServerDescriptor.serverSupport)
        }

        setup.localMockServer.waitForShutdown()
        exit.await()
        assertTrue(messageRecorder.requests.any { it.method == "shutdown" })
        // The configuration is looked up by id "mock-server" and must be gone once the server has
        // terminated.
        assertTrue(LanguageServerManager.getInstance(project).findServerConfigurations("mock-server").isEmpty())
        // Both the server-to-client sink and the client-to-server source must be closed.
        assertFalse(launcher.serverToClientPipe.sink().isOpen || launcher.clientToServerPipe.source().isOpen)
        assertTrue(launcher.clientExecutor.isTerminated && launcher.serverExecutor.isTerminated)
    }
}

class ServerStartFailureTest : BaseLanguageServerDescriptorProjectTest(MockLanguageServerSupport("failing"), FailingDescriptor::class.java) {
    @Test
    fun `a server that can't start reports the error, then too many restarts`() {
        var error: Throwable? = null
        // The start-failure wait runs inside the too-many-restarts wait, and the error it returns
        // is kept for the check below.
        languageServerDescriptorFixture.waitForLanguageServerTooManyRestarts(testScope) {
            error = languageServerDescriptorFixture.waitForLanguageServerStartFailure(testScope)
        }
        // This message comes from the exception that FailingDescriptor.createServerLauncher
        // throws.
        assertEquals("no server here", error?.message)
    }
}
