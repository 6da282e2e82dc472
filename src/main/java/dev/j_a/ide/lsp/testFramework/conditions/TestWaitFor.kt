package dev.j_a.ide.lsp.testFramework.conditions

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/**
 * A wait that ends when proceed() is first called, or with a TimeoutException once [timeout] has passed since it was
 * created.
 */
class TestWaitForResult<T> private constructor(timeout: Duration) {
    /**
     * The clock starts at construction, not at await. With a 10 s timeout created 4 s before
     * await, only 6 s of waiting remain.
     */
    private val future = CompletableFuture<T>().orTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)

    /** The first call wins; later ones change nothing. */
    fun proceed(value: T) {
        future.complete(value)
    }

    /** Returns the value once proceeded; throws java.util.concurrent.TimeoutException when the time ran out. */
    fun await(): T = try {
        future.get()
    } catch (e: ExecutionException) {
        // Unwrapped so callers see the TimeoutException or the original failure, not
        // ExecutionException.
        throw e.cause ?: e
    }

    /** Runs [block] once, when proceeded or timed out. */
    fun withOnComplete(block: () -> Unit): TestWaitForResult<T> = apply {
        // Also runs on timeout. It runs on the thread that completes the future, or right away if
        // the future is already complete.
        future.whenComplete { _, _ -> block() }
    }

    companion object {
        fun <T> create(timeout: Duration): TestWaitForResult<T> = TestWaitForResult(timeout)
    }
}

/** Like [TestWaitForResult], without a value. */
class TestWaitFor private constructor(private val result: TestWaitForResult<Unit>) {
    fun proceed() = result.proceed(Unit)

    fun await() = result.await()

    fun withOnComplete(block: () -> Unit): TestWaitFor = apply {
        result.withOnComplete(block)
    }

    companion object {
        fun create(timeout: Duration): TestWaitFor = TestWaitFor(TestWaitForResult.create(timeout))
    }
}
