/*
 * Contract for a test condition whose await waits for an event without returning a value.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

interface TestCondition {
    fun await()
}
