// Stand-in for the IDE platform: the application, its UI thread and read/write actions.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/** The application: holds the application-level services. */
class Application internal constructor() : ComponentManager()

object ApplicationManager {
    private val instance by lazy { Application() }

    @JvmStatic
    fun getApplication(): Application = instance
}

private val edtDispatcher = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }
    .asCoroutineDispatcher()

/** The dispatcher of the one UI thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext
    get() = edtDispatcher

/**
 * No read lock is taken, unlike the platform's readAction.
 */
suspend fun <T> readAction(action: () -> T): T = action()

/** Writes run on the UI thread, one at a time. */
suspend fun <T> writeAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }
