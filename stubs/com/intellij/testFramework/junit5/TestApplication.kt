// Stand-in for the IDE platform's JUnit 5 test framework: the test application and its fixture handling.
package com.intellij.testFramework.junit5

import com.intellij.openapi.application.ApplicationManager
import com.intellij.testFramework.junit5.fixture.FixtureSession
import com.intellij.testFramework.junit5.fixture.TestFixture
import com.intellij.testFramework.junit5.fixture.TestFixtureImpl
import java.lang.reflect.Modifier
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.extension.AfterEachCallback
import org.junit.jupiter.api.extension.BeforeAllCallback
import org.junit.jupiter.api.extension.BeforeEachCallback
import org.junit.jupiter.api.extension.ExtendWith
import org.junit.jupiter.api.extension.ExtensionContext
import org.junit.platform.commons.support.HierarchyTraversalMode
import org.junit.platform.commons.support.ReflectionSupport

/** Starts the application for the test class and handles the [TestFixture] fields of its instances. */
@Target(AnnotationTarget.CLASS)
@ExtendWith(TestApplicationExtension::class)
annotation class TestApplication

/**
 * Before each test, initializes every [TestFixture] field of the test instance, superclasses first; after it,
 * tears them down, each fixture before those it depends on.
 */
class TestApplicationExtension : BeforeAllCallback, BeforeEachCallback, AfterEachCallback {
    override fun beforeAll(context: ExtensionContext) {
        ApplicationManager.getApplication()
    }

    override fun beforeEach(context: ExtensionContext) {
        val session = FixtureSession(context.uniqueId)
        context.getStore(NAMESPACE).put(SESSION, session)
        val fixtures = ReflectionSupport.findFields(context.requiredTestClass, { field ->
            TestFixture::class.java.isAssignableFrom(field.type) && !Modifier.isStatic(field.modifiers)
        }, HierarchyTraversalMode.TOP_DOWN).map { field ->
            field.isAccessible = true
            field.get(context.requiredTestInstance) as TestFixtureImpl<*>
        }
        runBlocking { fixtures.forEach { it.init(session) } }
    }

    override fun afterEach(context: ExtensionContext) {
        val session = context.getStore(NAMESPACE).remove(SESSION, FixtureSession::class.java) ?: return
        runBlocking { session.tearDown() }
    }

    private companion object {
        val NAMESPACE: ExtensionContext.Namespace = ExtensionContext.Namespace.create(TestApplicationExtension::class.java)
        const val SESSION = "fixtures"
    }
}
