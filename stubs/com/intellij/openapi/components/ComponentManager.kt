// Stand-in for the IDE platform: a holder of services and of a message bus.
package com.intellij.openapi.components

import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

abstract class ComponentManager {
    val messageBus = MessageBus()

    /** The scope handed to services; it is cancelled when the component is disposed. */
    internal val serviceScope = CoroutineScope(SupervisorJob())

    private val services = HashMap<Class<*>, Any>()

    /**
     * The single instance of [serviceClass], made on first use through the constructor with the most parameters
     * that this component and the service scope can fill.
     */
    fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        // Any class is made on demand; the platform gives null for unregistered ones.
        services.getOrPut(serviceClass) {
            val arguments = listOf(this, serviceScope)
            val constructor = serviceClass.declaredConstructors
                .filter { it.parameterTypes.all { type -> arguments.any(type::isInstance) } }
                .maxBy { it.parameterCount }
            constructor.isAccessible = true
            constructor.newInstance(*constructor.parameterTypes.map { type -> arguments.first(type::isInstance) }.toTypedArray())
        }.let(serviceClass::cast)
    }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
