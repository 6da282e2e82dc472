/*
 * Contract for a test condition whose await returns the value its awaited event delivered.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

interface TestConditionWithResult<T> {
    fun await(): T
}
