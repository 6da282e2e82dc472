// Stand-in for the IDE platform: topics, message buses and their connections.
package com.intellij.util.messages

import com.intellij.openapi.diagnostic.Logger
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
    private val connections = CopyOnWriteArrayList<MessageBusConnection>()

    /** A connection that lasts until it is disconnected. */
    fun connect(): MessageBusConnection = MessageBusConnection(this).also { connections += it }

    /** A connection whose subscriptions end when [scope] ends. */
    fun connect(scope: CoroutineScope): MessageBusConnection =
        connect().also { connection -> scope.coroutineContext.job.invokeOnCompletion { connection.disconnect() } }

    internal fun disconnect(connection: MessageBusConnection) {
        connections.remove(connection)
    }

    /** Calls each subscriber of [topic] in turn, on the calling thread; a failing subscriber is logged. */
    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        topic.listenerClass.cast(
            Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
                for (listener in connections.flatMap { it.listeners(topic) }) {
                    try {
                        method.invoke(listener, *(args ?: emptyArray()))
                    } catch (e: InvocationTargetException) {
                        LOG.error("${topic.displayName} subscriber failed", e.cause)
                    }
                }
                null
            },
        )

    private companion object {
        val LOG = Logger.getInstance("MessageBus")
    }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        subscriptions += topic to handler
    }

    internal fun listeners(topic: Topic<*>): List<Any> = subscriptions.filter { it.first === topic }.map { it.second }

    fun disconnect() = bus.disconnect(this)
}
