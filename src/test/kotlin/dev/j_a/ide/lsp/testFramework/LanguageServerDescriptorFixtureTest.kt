/*
 * Checks the languageServerDescriptor fixture with three descriptor classes, each with a different
 * constructor: project, support and scope; project and support; or project alone. checkedProject
 * wraps the project fixture, so its teardown runs after that of the descriptor fixtures built on
 * it. That teardown asserts that the support was unregistered and its servers were stopped.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.testFramework.junit5.fixture.testFixture
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import dev.j_a.ide.lsp.testFramework.client.fixtures.languageServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerDescriptor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LanguageServerDescriptorFixtureTest : LanguageServerProjectTest() {
    private val support = MockLanguageServerSupport("with-scope")

    /** The project, checked once the descriptor fixtures on it are torn down. */
    private val checkedProject = testFixture {
        val project = init(projectFixture)
        initialized(project) {
            // The registry must no longer hold the support that the withScope fixture registered.
            assertFalse(support in DefaultLanguageServerSupportRegistry.instance.registered, "$support must be removed")
            assertTrue(LanguageServerManager.getInstance(project).findServerConfigurations(support.id).isEmpty(), "servers must stop")
        }
    }
    private val withScope = checkedProject.languageServerDescriptor(support, MockServerDescriptor::class.java)
    private val withSupport = checkedProject.languageServerDescriptor(MockLanguageServerSupport("with-support"), SupportOnlyDescriptor::class.java)
    private val projectOnly = checkedProject.languageServerDescriptor(MockLanguageServerSupport("project-only"), ProjectOnlyDescriptor::class.java)

    @Test
    fun `the descriptor is built through each constructor and its support is registered during the test`() {
        assertSame(project, withScope.get().project)
        assertSame(support, withScope.get().serverSupport)
        assertEquals("with-support", withSupport.get().serverSupport.id)
        // ProjectOnlyDescriptor creates its own support with id "own", so the support given to the
        // fixture is not the one the descriptor holds.
        assertEquals("own", projectOnly.get().serverSupport.id)
        assertTrue(support in DefaultLanguageServerSupportRegistry.instance.registered)

        // The descriptor reported on server start must be the very instance the fixture holds.
        assertSame(withScope.get(), withScope.waitForLanguageServerStart().descriptor)
    }
}
