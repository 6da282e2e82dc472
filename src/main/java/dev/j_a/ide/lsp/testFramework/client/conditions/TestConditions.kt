/*
 * Builds conditions from a prepare callback. Each factory creates a TestWaitFor or
 * TestWaitForResult with the given timeout, and await delegates to that object. prepare receives a
 * callback that calls proceed. prepare runs while the object is constructed, so any listener it
 * registers is in place before the caller continues.
 */
@file:JvmName("TestConditionKt")

package dev.j_a.ide.lsp.testFramework.client.conditions

import dev.j_a.ide.lsp.testFramework.TestTimeouts
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitFor
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitForResult
import kotlin.time.Duration

fun condition(timeout: Duration = TestTimeouts.DEFAULT, prepare: (() -> Unit) -> Unit): TestCondition =
    object : TestCondition {
        // Initialising this property runs prepare, so registration happens when condition()
        // returns, not when await is called.
        private val waitFor = TestWaitFor.create(timeout).apply { prepare { proceed() } }

        override fun await() = waitFor.await()
    }

fun <T> conditionWithResult(timeout: Duration = TestTimeouts.DEFAULT, prepare: ((T) -> Unit) -> Unit):
    TestConditionWithResult<T> = object : TestConditionWithResult<T> {
    private val waitFor = TestWaitForResult.create<T>(timeout).apply {
        prepare {
            this.proceed(it)
        }
    }

    override fun await(): T {
        return waitFor.await()
    }
}
