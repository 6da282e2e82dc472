/*
 * Lets a test run an action and wait until a given language server reports a crash. The descriptor
 * variant builds a condition that subscribes to serverCrashed on the project message bus, through
 * a connection tied to scope. Only after that does it run block, and then it awaits a crash event
 * carrying the descriptor's server id.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

/**
 * The fixture variant takes the descriptor from get() and delegates.
 */
fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerCrash(
    scope: CoroutineScope, timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
): Unit = get().waitForLanguageServerCrash(scope, timeout, block)


fun LanguageServerDescriptor<*>.waitForLanguageServerCrash(
    scope: CoroutineScope, timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) {
    val id = serverSupport.id
    condition(timeout) {
        project.messageBus.connect(scope).subscribe(
            LanguageServerManagerListener.TOPIC,
            object : LanguageServerManagerListener {
                override fun serverCrashed(descriptor: LanguageServerDescriptor<*>) {
                    // Crashes of servers with a different id do not complete the condition.
                    if (descriptor.serverSupport.id != id) {
                        return
                    }
                    it()
                }
            })
    }.apply {
        // The condition has already subscribed when it is built, so a crash caused by block is
        // still observed.
        block()
    }.await()
}
