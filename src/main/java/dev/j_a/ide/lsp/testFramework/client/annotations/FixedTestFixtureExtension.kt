/*
 * Starts the TestFixture fields that a test class inherits from its superclasses and tears them
 * down afterwards. Static fixture fields are handled before the class and instance fields before
 * each test. Each fixture's init method is called reflectively with a new coroutine scope, and the
 * returned Deferred values are awaited together. The scope is then kept in the JUnit store so that
 * the matching after callback can cancel it.
 */
package dev.j_a.ide.lsp.testFramework.client.annotations

import com.intellij.platform.util.coroutines.childScope
import com.intellij.testFramework.junit5.fixture.TestFixture
import java.lang.reflect.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlin.jvm.optionals.getOrNull
import org.junit.jupiter.api.extension.AfterAllCallback
import org.junit.jupiter.api.extension.AfterEachCallback
import org.junit.jupiter.api.extension.BeforeAllCallback
import org.junit.jupiter.api.extension.BeforeEachCallback
import org.junit.jupiter.api.extension.ExtensionContext
import org.junit.platform.commons.support.HierarchyTraversalMode
import org.junit.platform.commons.support.ReflectionSupport
import org.jetbrains.annotations.TestOnly

/**
 * A test fixture extension that initializes [TestFixture] fields declared in superclasses of the test class and
 * cancels their coroutine scope afterwards.
 */
@TestOnly
class FixedTestFixtureExtension : BeforeAllCallback, BeforeEachCallback, AfterEachCallback, AfterAllCallback {
    private var isActive = true

    override fun beforeAll(context: ExtensionContext) {
        before(context, true)
    }

    override fun beforeEach(context: ExtensionContext) {
        before(context, false)
    }

    /**
     * findStatic is true for the class-level pass; testInstance may be absent then, which is fine
     * because reading a static field ignores the instance.
     */
    private fun before(context: ExtensionContext, findStatic: Boolean) {
        if (!isActive) return
        val testClass = context.testClass.getOrNull() ?: return
        val testInstance = context.testInstance.getOrNull()

        val testScope = GlobalScope.childScope(context.displayName)
        val pendingFixtures = mutableListOf<Deferred<Any>>()
        // TOP_DOWN visits superclass fields first, so fixtures start in that order; fields
        // declared on the test class itself are dropped.
        val fixtureFields = ReflectionSupport.findFields(testClass, { field ->
            TestFixture::class.java.isAssignableFrom(field.type) && Modifier.isStatic(field.modifiers) == findStatic
        }, HierarchyTraversalMode.TOP_DOWN).filter { field ->
            field.declaringClass != testClass
        }
        // With nothing to start, no scope is stored, so the matching after call finds nothing to
        // cancel.
        if (fixtureFields.isEmpty()) return
        fixtureFields.forEach { field ->
            field.isAccessible = true
            val fixture = field.get(testInstance)
            val fixtureClass = fixture::class.java
            // init is looked up by name on the fixture's runtime class, and its result is cast to
            // Deferred.
            @Suppress("UNCHECKED_CAST") val init =
                fixtureClass.getMethod("init", CoroutineScope::class.java, String::class.java)
            init.isAccessible = true
            pendingFixtures += init(fixture, testScope, context.uniqueId) as Deferred<Any>
        }
        // Awaiting happens before the scope is stored, so a failed start is cleaned up in
        // awaitFixtureInitialization and not by after.
        awaitFixtureInitialization(testScope, pendingFixtures)

        context.getStore(ExtensionContext.Namespace.GLOBAL).put(storeKey, testScope)
    }

    override fun afterEach(context: ExtensionContext) = after(context)

    override fun afterAll(context: ExtensionContext) = after(context)

    private fun after(context: ExtensionContext) {
        if (!isActive) return
        // remove takes the scope out of the store, so each stored scope is cancelled at most once;
        // cancelAndJoin blocks until the fixtures' coroutines finish.
        val testScope = context.getStore(ExtensionContext.Namespace.GLOBAL).remove(storeKey) ?: return
        runBlocking {
            (testScope as CoroutineScope).coroutineContext.job.cancelAndJoin()
        }
    }

    private companion object {
        const val storeKey = "FixedTestFixtureExtension"
    }
}

/**
 * Waits for initialization of all [pendingFixtures], and if any exception occurs, cancels [cleanupScope] before
 * rethrowing.
 */
private fun awaitFixtureInitialization(cleanupScope: CoroutineScope, pendingFixtures: List<Deferred<Any>>) {
    runBlocking {
        try {
            // awaitAll fails as soon as any fixture fails, and cancelling the scope then stops the
            // fixtures that are still starting.
            pendingFixtures.awaitAll()
        } catch (throwable: Throwable) {
            try {
                cleanupScope.coroutineContext.job.cancelAndJoin()
            } catch (cleanupThrowable: Throwable) {
                // A cleanup error is attached to the original failure, which is still the one
                // thrown.
                throwable.addSuppressed(Throwable("Exception during cleanup of test fixture", cleanupThrowable))
            }
            throw throwable
        }
    }
}
