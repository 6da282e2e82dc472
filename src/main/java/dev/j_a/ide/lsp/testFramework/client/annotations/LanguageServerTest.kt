package dev.j_a.ide.lsp.testFramework.client.annotations

import com.intellij.testFramework.junit5.TestApplication
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Target
import org.junit.jupiter.api.extension.ExtendWith

/**
 * An all-in-one annotation for language server tests.
 *
 * This annotation consists of a [TestApplication] wrapped with the following [ExtendWith] annotations: [FixedTestFixtureExtension],
 * [LanguageServerSupportLeakTracker].
 */
@Target(AnnotationTarget.CLASS)
@TestApplication
@ExtendWith(FixedTestFixtureExtension::class, LanguageServerSupportLeakTracker::class)
annotation class LanguageServerTest
