/*
 * Lets a test run an action and wait until a given language server reports a restart. The
 * descriptor variant builds a condition that subscribes to serverRestarted on the project message
 * bus, with a connection tied to scope. It then runs block and awaits an event whose configuration
 * belongs to the descriptor's server id.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

/**
 * The fixture variant takes the descriptor from get() and delegates.
 */
fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerRestart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) = get().waitForLanguageServerRestart(scope, timeout, block)

fun LanguageServerDescriptor<*>.waitForLanguageServerRestart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) {
    val id = serverSupport.id
    condition(timeout) {
        project.messageBus.connect(scope).subscribe(
            LanguageServerManagerListener.TOPIC,
            object : LanguageServerManagerListener {
                override fun serverRestarted(configuration: LanguageServerConfiguration<*>) {
                    // The match uses the server support id from the restarted configuration's
                    // descriptor; restarts of other servers are ignored.
                    if (configuration.descriptor.serverSupport.id != id) {
                        return
                    }
                    it()
                }
            })
    }.apply {
        // Runs after the listener is connected, so a restart that block triggers reaches the
        // condition before await.
        block()
    }.await()
}
