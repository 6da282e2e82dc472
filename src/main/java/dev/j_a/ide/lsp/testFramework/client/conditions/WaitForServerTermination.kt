/*
 * Runs a caller-supplied block and then waits, up to the timeout, for the project's message bus to
 * report that this descriptor's language server terminated. The fixture overload only unwraps the
 * descriptor. Termination events are matched by server id, and the bus connection is bound to the
 * given scope.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerTermination(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit,
) {
    get().waitForLanguageServerTermination(scope, timeout, block)
}

fun LanguageServerDescriptor<*>.waitForLanguageServerTermination(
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
                        override fun serverTerminated(descriptor: LanguageServerDescriptor<*>) {
                            if (descriptor.serverSupport.id == id) {
                                onFinished()
                            }
                        }
                    },
                )
        }
    // The block runs after the condition is created, so a termination it triggers can be observed.
    block()
    condition.await()
}
