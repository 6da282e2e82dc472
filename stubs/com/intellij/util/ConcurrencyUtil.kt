// Stand-in for the IDE platform: thread helpers.
package com.intellij.util

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

object ConcurrencyUtil {
    /** Daemon threads named "[name]-1", "[name]-2", ... */
    @JvmStatic
    fun newNamedThreadFactory(name: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { Thread(it, "$name-${count.incrementAndGet()}").apply { isDaemon = true } }
    }
}
