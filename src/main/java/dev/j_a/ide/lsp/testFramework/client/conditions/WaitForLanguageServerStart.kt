/*
 * Returns a language server's configuration once the server is running. The fixture variants take
 * the descriptor from get(). The block-less descriptor variant passes a block that asks
 * LanguageServerManager to ensure the server has started. The block variant returns an already
 * registered configuration directly. Otherwise it subscribes to serverStarted on the project
 * message bus, using a connection tied to scope, then runs block and waits for a start event with
 * the same server id.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.services.LanguageServer
import kotlin.time.Duration

fun <T : LanguageServer> TestFixture<out LanguageServerDescriptor<out T>>.waitForLanguageServerTypeStart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
): LanguageServerConfiguration<out T> = get().waitForLanguageServerStart(scope, timeout)

/**
 * Delegates to the typed variant and only widens the declared result type to LanguageServer.
 */
fun <T : LanguageServer> TestFixture<out LanguageServerDescriptor<out T>>.waitForLanguageServerStart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
): LanguageServerConfiguration<out LanguageServer> = waitForLanguageServerTypeStart(scope, timeout)

fun <T : LanguageServer> LanguageServerDescriptor<out T>.waitForLanguageServerStart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
): LanguageServerConfiguration<T> = waitForLanguageServerStart(scope, timeout) {
    LanguageServerManager.getInstance(project).ensureServerStarted(this)
}

fun <T : LanguageServer> LanguageServerDescriptor<out T>.waitForLanguageServerStart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit,
): LanguageServerConfiguration<T> {
    val id = serverSupport.id
    // An already running server is returned without invoking the block
    val configuration = LanguageServerManager.getInstance(project).findServerConfigurations(id).singleOrNull()
    // singleOrNull yields null when several configurations are registered as well as when none
    // are, so both cases fall through to waiting for a start event.
    if (configuration != null) {
        @Suppress("UNCHECKED_CAST")
        return configuration as LanguageServerConfiguration<T>
    }
    // The subscription is made here, before block runs, so a start that block triggers cannot be
    // missed.
    val result = conditionWithResult<LanguageServerConfiguration<T>>(timeout) {
        project.messageBus.connect(scope).subscribe(
            LanguageServerManagerListener.TOPIC,
            object : LanguageServerManagerListener {
                override fun serverStarted(configuration: LanguageServerConfiguration<*>) {
                    // Start events for other server ids, or events after the project is disposed,
                    // are ignored and the wait continues.
                    if (project.isDisposed || configuration.descriptor.serverSupport.id != id) {
                        return
                    }
                    // The configuration is looked up again by id rather than taken from the event;
                    // single() throws unless exactly one is registered at that moment.
                    @Suppress("UNCHECKED_CAST")
                    val configuration =
                        LanguageServerManager.getInstance(project).findServerConfigurations(id)
                            .single() as LanguageServerConfiguration<T>
                    it(configuration)
                }
            }
        )
    }
    // Runs only after the listener is connected; await then delivers the configuration that the
    // listener passed on.
    block()
    return result.await()
}
