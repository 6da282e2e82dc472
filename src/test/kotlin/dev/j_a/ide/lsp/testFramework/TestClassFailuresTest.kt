/*
 * Runs nested test classes through JUnit's EngineTestKit and checks the message of the single
 * failure each one produces. The failures come from reading the project after it was force-closed,
 * from a descriptor class without a usable constructor, and from a support left registered after a
 * class's tests. failureOf runs one class and returns the message of its only failed event.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.engine.discovery.DiscoverySelectors.selectClass
import org.junit.platform.testkit.engine.EngineTestKit

/** Error paths that fail a plugin's whole test or test class, run here as JUnit runs them. */
class TestClassFailuresTest {
    class DisposedProjectTest : LanguageServerProjectTest() {
        @Test
        fun accessAfterDisposal() {
            // Force-closes the project, so the property read on the next line hits the disposal
            // check.
            runBlocking { ProjectManagerEx.getInstanceEx().forceCloseProjectAsync(project, false) }
            project
        }
    }

    /**
     * Its (project, id) constructor matches none of the shapes used elsewhere: project, support
     * and scope; project and support; or project alone.
     */
    class NoConstructorDescriptor(project: Project, id: String) :
        MockServerDescriptor(project, MockLanguageServerSupport(id), CoroutineScope(SupervisorJob()))

    class NoConstructorTest : BaseMockServerDescriptorProjectTest(NoConstructorDescriptor::class.java) {
        @Test
        fun descriptorIsNeeded() {
            languageServerDescriptor
        }
    }

    class LeakingTest : LanguageServerProjectTest() {
        @Test
        fun leak() {
            // Registers a support and never removes it, so the check after the class's tests must
            // fail.
            DefaultLanguageServerSupportRegistry.instance.register(leaked, CoroutineScope(SupervisorJob()))
        }
    }

    @Test
    fun `accessing the project after it was disposed fails with the assertion's message`() {
        // Only the text before the first colon is compared.
        assertEquals("Project must not be disposed when it's accessed", failureOf(DisposedProjectTest::class.java).substringBefore(":"))
    }

    @Test
    fun `a descriptor with none of the supported constructors fails`() {
        // Only the text before the first period is compared.
        assertEquals("Unable to create new instance of NoConstructorDescriptor", failureOf(NoConstructorTest::class.java).substringBefore("."))
    }

    @Test
    fun `a support still registered after a class's tests fails that class`() {
        try {
            assertEquals("LanguageServerSupport items were not removed: [leaked]", failureOf(LeakingTest::class.java))
        } finally {
            // The support is unregistered here even when the assertion fails, so it stays
            // registered for no later test.
            DefaultLanguageServerSupportRegistry.instance.remove(leaked)
        }
    }

    /** The message of the one failure that running [testClass] gives. */
    private fun failureOf(testClass: Class<*>): String =
        EngineTestKit.engine("junit-jupiter").selectors(selectClass(testClass)).execute().allEvents().failed().list()
            .single().getRequiredPayload(TestExecutionResult::class.java).throwable.get().message!!

    private companion object {
        /**
         * Shared so that LeakingTest and the cleanup above use the same instance.
         */
        val leaked = MockLanguageServerSupport("leaked")
    }
}
