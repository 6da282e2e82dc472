/*
 * Runs a caller-supplied block and then waits, up to the timeout, for the project's message bus to
 * report that starting this descriptor's server hit too many attempts. The fixture overload
 * delegates to the descriptor overload, which subscribes through a connection bound to the given
 * scope.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

/**
 * Waits for the case when the LanguageServerManager stops trying to start the server
 */
fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerTooManyRestarts(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit,
) {
    get().waitForLanguageServerTooManyRestarts(scope, timeout, block)
}

fun LanguageServerDescriptor<*>.waitForLanguageServerTooManyRestarts(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit,
) {
    val id = serverSupport.id
    val condition =
        condition(timeout) { onFinished ->
            project.messageBus
                .connect(scope)
                .subscribe(
                    LanguageServerManagerListener.TOPIC,
                    object : LanguageServerManagerListener {
                        override fun tooManyStartAttempts(descriptor: LanguageServerDescriptor<*>) {
                            // Other servers on the same project bus may report this too; only a
                            // matching id completes the condition.
                            if (descriptor.serverSupport.id == id) {
                                onFinished()
                            }
                        }
                    },
                )
        }
    // The block runs after the condition is created, so a report it triggers can be observed.
    block()
    condition.await()
}
