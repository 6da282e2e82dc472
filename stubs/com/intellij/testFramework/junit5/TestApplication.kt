// Stand-in for the IDE platform's JUnit 5 test framework: the test application and its fixture handling.
package com.intellij.testFramework.junit5

import com.intellij.openapi.application.ApplicationManager
import com.intellij.platform.util.coroutines.childScope
import com.intellij.testFramework.junit5.fixture.TestFixture
import com.intellij.testFramework.junit5.fixture.TestFixtureImpl
import java.lang.reflect.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.extension.AfterAllCallback
import org.junit.jupiter.api.extension.AfterEachCallback
import org.junit.jupiter.api.extension.BeforeAllCallback
import org.junit.jupiter.api.extension.BeforeEachCallback
import org.junit.jupiter.api.extension.ExtendWith
import org.junit.jupiter.api.extension.ExtensionContext

/** Starts the application for the test class and handles the [TestFixture] fields that it declares. */
@Target(AnnotationTarget.CLASS)
@ExtendWith(TestApplicationExtension::class)
annotation class TestApplication

/**
 * Initializes the [TestFixture] fields declared on the test class itself, static ones before all its tests and the
 * others before each test; they are torn down, each fixture before those it depends on, when their scope is
 * cancelled after the tests. Fields inherited from superclasses are left to other extensions.
 */
class TestApplicationExtension : BeforeAllCallback, BeforeEachCallback, AfterEachCallback, AfterAllCallback {
    override fun beforeAll(context: ExtensionContext) {
        ApplicationManager.getApplication()
        before(context, true)
    }

    override fun beforeEach(context: ExtensionContext) = before(context, false)

    private fun before(context: ExtensionContext, static: Boolean) {
        val testScope = GlobalScope.childScope(context.displayName)
        context.getStore(NAMESPACE).put(SCOPE, testScope)
        val fixtures = context.requiredTestClass.declaredFields.filter { field ->
            TestFixture::class.java.isAssignableFrom(field.type) && Modifier.isStatic(field.modifiers) == static
        }.map { field ->
            field.isAccessible = true
            (field.get(context.testInstance.orElse(null)) as TestFixtureImpl<*>).init(testScope, context.uniqueId)
        }
        runBlocking { fixtures.awaitAll() }
    }

    override fun afterEach(context: ExtensionContext) = after(context)

    override fun afterAll(context: ExtensionContext) = after(context)

    private fun after(context: ExtensionContext) {
        val testScope = context.getStore(NAMESPACE).remove(SCOPE, CoroutineScope::class.java) ?: return
        runBlocking { testScope.coroutineContext.job.cancelAndJoin() }
    }

    private companion object {
        val NAMESPACE: ExtensionContext.Namespace = ExtensionContext.Namespace.create(TestApplicationExtension::class.java)
        const val SCOPE = "fixture scope"
    }
}
