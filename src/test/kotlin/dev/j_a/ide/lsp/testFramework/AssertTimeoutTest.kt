/*
 * Checks two helpers. assertTimeout must pass when its block times out, must fail with a fixed
 * message when the block returns, and must rethrow any other exception unchanged. The await of
 * conditionWithResult must yield the first value passed to proceed.
 */
package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.testFramework.client.conditions.condition
import dev.j_a.ide.lsp.testFramework.client.conditions.conditionWithResult
import kotlin.time.Duration.Companion.milliseconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.opentest4j.AssertionFailedError

class AssertTimeoutTest : LanguageServerProjectTest() {
    @Test
    fun `assertTimeout passes on a timeout, fails on a return and lets other exceptions through`() {
        // The block never calls proceed, so await ends in a timeout after 50 ms.
        assertTimeout { condition(50.milliseconds) {}.await() }

        val returned = assertThrows<AssertionFailedError> { assertTimeout {} }
        assertEquals("The operation did not cause a timeout", returned.message)

        val other = IllegalStateException("other")
        assertSame(other, assertThrows<IllegalStateException> { assertTimeout { throw other } })
    }

    @Test
    fun `a condition keeps the first result it is given`() {
        val result = conditionWithResult<String> { proceed ->
            proceed("first")
            // This second call must change nothing.
            proceed("second")
        }
        assertEquals("first", result.await())
    }
}
