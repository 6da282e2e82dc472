package dev.j_a.ide.lsp.testFramework

import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import com.intellij.testFramework.junit5.fixture.TestFixture

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStart
import dev.j_a.ide.lsp.testFramework.client.fixtures.languageServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.fixtures.messageRecorder
import dev.j_a.ide.lsp.testFramework.client.mockServer.MessageRecorder
import dev.j_a.ide.lsp.testFramework.fixtures.codeInsightFixture

import org.eclipse.lsp4j.services.LanguageServer

/**
 * Default setup for language server tests that uses the given [serverSupport] and [descriptorType] to set up a language server descriptor.
 */
abstract class LanguageServerDescriptorProjectTest<S : LanguageServer, T : LanguageServerDescriptor<out S>>(
    serverSupport: LanguageServerSupport,
    descriptorType: Class<out T>,
) : LanguageServerProjectTest() {
    /**
     * Keep this declaration above messageRecorderFixture, which derives from it.
     */
    protected val languageServerDescriptorFixture: TestFixture<T> =
        projectFixture.languageServerDescriptor(serverSupport, descriptorType)

    /**
     * Calls get() on the fixture at each access instead of caching the descriptor.
     */
    val languageServerDescriptor: T
        get() = languageServerDescriptorFixture.get()

    /**
     * The fixture for the [CodeInsightTestFixture]
     */
    protected val codeInsightFixture: TestFixture<CodeInsightTestFixture> = codeInsightFixture(moduleFixture, tempPathFixture)

    /**
     * The [CodeInsightTestFixture] that can be used in tests (eg to get editors or modify files)
     */
    val codeInsight: CodeInsightTestFixture
        get() = codeInsightFixture.get()

    /**
     * Built from languageServerDescriptorFixture, so it must stay declared after it: Kotlin
     * initializes properties in declaration order, and moving this line up would read an
     * uninitialized field.
     */
    protected val messageRecorderFixture: TestFixture<MessageRecorder> = languageServerDescriptorFixture.messageRecorder()
    val messageRecorder: MessageRecorder
        get() = messageRecorderFixture.get()

    /**
     * Waits until the language server of [languageServerDescriptor] has started, using the default timeout.
     */
    protected fun waitForLanguageServerStart(): LanguageServerConfiguration<S> =
        languageServerDescriptor.waitForLanguageServerStart(testScope)
}
