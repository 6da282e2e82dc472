/*
 * Tests waitForLanguageServerStart against a mock server: the first wait returns the configuration
 * of the test's descriptor, repeat waits through the fixture and the descriptor return that same
 * object, and a 100 ms wait whose block does nothing ends in TimeoutException.
 */
package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStart
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerDescriptor
import java.util.concurrent.TimeoutException
import kotlin.time.Duration.Companion.milliseconds
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.fail

class WaitForServerStartTest : BaseLanguageServerDescriptorProjectTest(MockLanguageServerSupport("start"), MockServerDescriptor::class.java) {
    @Test
    fun `the wait returns the initialized server, and a running one without starting again`() {
        val configuration = waitForLanguageServerStart()
        assertSame(languageServerDescriptor, configuration.descriptor)
        // A language client sends initialized only after the initialize reply, so this shows the
        // handshake had finished when the wait returned.
        assertTrue(messageRecorder.notifications.any { it.method == "initialized" })

        assertSame(configuration, languageServerDescriptorFixture.waitForLanguageServerStart())
        // The block fails the test if it runs, so this passes only when the running server is
        // reused.
        assertSame(configuration, languageServerDescriptor.waitForLanguageServerStart(testScope) { fail("started again") })
    }

    @Test
    fun `no start in time throws TimeoutException`() {
        assertThrows<TimeoutException> { languageServerDescriptor.waitForLanguageServerStart(testScope, 100.milliseconds) {} }
    }
}
