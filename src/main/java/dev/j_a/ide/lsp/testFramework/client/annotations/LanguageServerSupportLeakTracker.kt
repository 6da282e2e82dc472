/*
 * Fails a test class when any LanguageServerSupport is still registered with the default registry
 * after the class has run. beforeAll stores a LeakTracker in the class's JUnit store. afterAll
 * reads it back by type and runs the check, which reports the ids that are still registered.
 */
package dev.j_a.ide.lsp.testFramework.client.annotations

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import org.jetbrains.annotations.TestOnly
import org.junit.jupiter.api.extension.AfterAllCallback
import org.junit.jupiter.api.extension.BeforeAllCallback
import org.junit.jupiter.api.extension.ExtensionContext

/**
 * This JUnit extension fails when [LanguageServerSupport] items are still registered after all tests of a class.
 * It is applied by the [LanguageServerTest] annotation.
 */
@TestOnly
class LanguageServerSupportLeakTracker : BeforeAllCallback, AfterAllCallback {
    override fun beforeAll(context: ExtensionContext) {
        context.getStore(ExtensionContext.Namespace.GLOBAL).put(leakTrackersKey, LeakTracker())
    }

    override fun afterAll(context: ExtensionContext) {
        context.getStore(ExtensionContext.Namespace.GLOBAL).typedGet<LeakTracker>(leakTrackersKey).checkNothingLeaked()
    }

    /**
     * The reified type supplies the Class that Store.get needs to cast the stored value.
     */
    private inline fun <reified T> ExtensionContext.Store.typedGet(key: String): T {
        return get(key, T::class.java)
    }

    companion object {
        private const val leakTrackersKey = "LanguageServerSupport leak tracker"
    }

    /**
     * Checks that no [LanguageServerSupport] remains registered.
     */
    @TestOnly
    private class LeakTracker {
        fun checkNothingLeaked() {
            // The registry is read when the check runs, so the tracker holds no state, and
            // supports registered before the class started also count.
            val itemIds = DefaultLanguageServerSupportRegistry.instance.registered.map(LanguageServerSupport::id)
            check(itemIds.isEmpty()) { "LanguageServerSupport items were not removed: $itemIds" }
        }
    }
}
