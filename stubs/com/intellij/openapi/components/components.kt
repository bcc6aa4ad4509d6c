// Plain stand-in of the IDE host platform: com.intellij.openapi.components.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap

/** Marks a class that the container creates on first request. */
@Target(AnnotationTarget.CLASS)
annotation class Service

interface ComponentManager {
  fun <T : Any> getService(serviceClass: Class<T>): T?
}

interface ComponentManagerEx : ComponentManager

/** Holds registered services; a class marked @Service is created on first request, given this container if it asks for it. */
open class ComponentManagerBase : ComponentManagerEx {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> registerService(serviceClass: Class<T>, instance: T) {
    services[serviceClass] = instance
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getService(serviceClass: Class<T>): T? {
    services[serviceClass]?.let { return it as T }
    if (!serviceClass.isAnnotationPresent(Service::class.java)) return null
    return synchronized(services) {
      services.getOrPut(serviceClass) {
        val ctor = serviceClass.declaredConstructors.first {
          it.parameterCount == 0 || (it.parameterCount == 1 && it.parameterTypes[0].isInstance(this))
        }
        ctor.isAccessible = true
        if (ctor.parameterCount == 0) ctor.newInstance() else ctor.newInstance(this)
      } as T
    }
  }
}

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw IllegalStateException("Service ${T::class.java.name} is not registered")

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()
