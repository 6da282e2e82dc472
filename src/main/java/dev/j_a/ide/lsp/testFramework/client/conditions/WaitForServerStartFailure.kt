/*
 * Starts a language server and waits for the project's message bus to report that the start
 * failed, returning the reported error. The fixture overload only unwraps the descriptor and
 * delegates. A LanguageServerManagerListener completes the condition with the error of the first
 * failure whose server id matches, and the start is requested only after the condition is created.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerStartFailure(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
): Throwable? = get().waitForLanguageServerStartFailure(scope, timeout)

fun LanguageServerDescriptor<*>.waitForLanguageServerStartFailure(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
): Throwable? {
    // The id is captured once so the listener compares plain ids, not descriptor instances.
    val id = serverSupport.id
    val result = conditionWithResult<Throwable>(timeout) { onFinished ->
        project.messageBus
            .connect(scope)
            .subscribe(
                LanguageServerManagerListener.TOPIC,
                object : LanguageServerManagerListener {
                    override fun serverStartFailed(
                        descriptor: LanguageServerDescriptor<*>,
                        failedStartAttempts: Int,
                        error: Throwable,
                    ) {
                        // The project bus carries events for every server, so failures of other
                        // servers are ignored.
                        if (descriptor.serverSupport.id == id) {
                            onFinished(error)
                        }
                    }
                },
            )
    }
    LanguageServerManager.getInstance(project).ensureServerStarted(this)
    return result.await()
}
