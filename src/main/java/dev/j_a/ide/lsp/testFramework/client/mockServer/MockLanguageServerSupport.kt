/*
 * Records every file-opened callback together with its server starter, and lets tests block until
 * a matching file has been opened. fileOpened appends to a thread-safe list that is never cleared,
 * while waitForFileOpened polls that list every 20 ms on the plugin scope's context. If no match
 * appears before the timeout, withTimeout throws instead of returning an empty collection.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.BaseLanguageServerSupport
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class MockLanguageServerSupport(id: String) : BaseLanguageServerSupport(id, "Mock Server") {
    private val fileOpenedEvents = CopyOnWriteArrayList<FileOpenedEvent>()

    fun waitForFileOpened(file: VirtualFile, timeout: Duration = TestTimeouts.DEFAULT): LanguageServerSupport.LanguageServerStarter {
        // single() throws if the same file was recorded more than once, for example when it was
        // opened in an earlier wait and again now.
        return waitForFileOpened(timeout) { it == file }.single()
    }

    fun waitForFileOpened(
        timeout: Duration = TestTimeouts.DEFAULT,
        filter: (VirtualFile) -> Boolean,
    ): Collection<LanguageServerSupport.LanguageServerStarter> = runBlocking(pluginScope.coroutineContext) {
        withTimeout(timeout) {
            // Poll until at least one matching file was opened
            while (isActive) {
                if (fileOpenedEvents.any { filter(it.file) }) {
                    break
                }
                delay(20)
            }
        }
        // Filters the whole list again, so every matching event counts, including any recorded
        // before this call began.
        return@runBlocking fileOpenedEvents.filter { filter(it.file) }.map { it.serverStarter }
    }

    override fun fileOpened(
        project: Project,
        file: VirtualFile,
        serverStarter: LanguageServerSupport.LanguageServerStarter,
    ) {
        fileOpenedEvents += FileOpenedEvent(file, serverStarter)
    }
}
