/*
 * Base for tests that run against a mock language server registered as "mock-server", with the
 * descriptor type chosen by the subclass. The helpers wrap a test action so that the didOpen,
 * didChange or didClose notification it triggers is awaited through messageRecorder. Each helper
 * registers its wait before running the block, so a notification sent while the block runs can
 * still be caught. There are two variants: the first returns the block's own result and awaits in
 * finally with TestTimeouts.DEFAULT, and the second returns the recorded notification itself.
 */
package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.testFramework.client.mockServer.BaseMockLanguageServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.CustomMockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerSetup
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.services.LanguageServer

abstract class MockLanguageServerTest<T : BaseMockLanguageServer>(
    descriptorType: Class<out CustomMockServerDescriptor<LanguageServer, T>>,
) : LanguageServerDescriptorProjectTest<LanguageServer, CustomMockServerDescriptor<LanguageServer, T>>(
    MockLanguageServerSupport("mock-server"),
    descriptorType,
) {

    /**
     * Delegates to the descriptor with testScope to obtain the mock server setup.
     */
    protected fun waitForMockServer(): MockServerSetup<out LanguageServer, out T> =
        languageServerDescriptor.waitForMockServer(testScope)

    // Returns the block's result; the notification is awaited afterwards but not returned
    protected inline fun waitForDidOpen(block: () -> NotificationMessage): NotificationMessage {
        val result = messageRecorder.waitForNotification(ServerRequests.TextSync.didOpen.method, TestTimeouts.DEFAULT)
        // The finally block awaits even if block throws. If the await then fails, its exception
        // replaces the block's.
        try {
            return block()
        } finally {
            result.await()
        }
    }

    /**
     * Unlike waitForDidOpen, this discards the block's outcome and returns the awaited didOpen
     * notification. No timeout is passed explicitly.
     */
    protected inline fun waitForDidOpenMessage(block: () -> Unit): NotificationMessage {
        val result = messageRecorder.waitForNotification(ServerRequests.TextSync.didOpen)
        block()
        return result.await()
    }

    /**
     * Same ordering as waitForDidOpen, but for didChange. The block's value is returned only after
     * the notification arrives.
     */
    protected inline fun waitForDidChange(block: () -> NotificationMessage): NotificationMessage {
        val result = messageRecorder.waitForNotification(ServerRequests.TextSync.didChange.method, TestTimeouts.DEFAULT)
        try {
            return block()
        } finally {
            result.await()
        }
    }

    /**
     * Registers the didChange wait first, then runs the block and returns the notification it
     * caused.
     */
    protected inline fun waitForDidChangeMessage(block: () -> Unit): NotificationMessage {
        val result = messageRecorder.waitForNotification(ServerRequests.TextSync.didChange)
        block()
        return result.await()
    }

    /**
     * Same pattern for didClose; the await in finally also runs when block throws.
     */
    protected inline fun waitForDidClose(block: () -> NotificationMessage): NotificationMessage {
        val result = messageRecorder.waitForNotification(ServerRequests.TextSync.didClose.method, TestTimeouts.DEFAULT)
        try {
            return block()
        } finally {
            result.await()
        }
    }

    /**
     * Returns the recorded didClose notification rather than anything produced by the block.
     */
    protected inline fun waitForDidCloseMessage(block: () -> Unit): NotificationMessage {
        val result = messageRecorder.waitForNotification(ServerRequests.TextSync.didClose)
        block()
        return result.await()
    }
}
