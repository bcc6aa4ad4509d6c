// Plain stand-in of the IDE host platform: com.intellij.openapi.components.
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap

/** Marks a class that the container creates on first request. */
@Target(AnnotationTarget.CLASS)
annotation class Service

interface ComponentManager {
  fun <T : Any> getService(serviceClass: Class<T>): T?
}

interface ComponentManagerEx : ComponentManager

/**
 * Holds registered services. A service that a loaded plug-in declares for this container, or a class marked @Service,
 * is created on first request, given this container if its constructor asks for it.
 */
open class ComponentManagerBase : ComponentManagerEx {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> registerService(serviceClass: Class<T>, instance: T) {
    services[serviceClass] = instance
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getService(serviceClass: Class<T>): T? {
    services[serviceClass]?.let { return it as T }
    val implementation = PluginManagerCore.services(this).firstOrNull { it.serviceInterface == serviceClass.name }
                           ?.let { Class.forName(it.implementation) }
                         ?: serviceClass.takeIf { it.isAnnotationPresent(Service::class.java) } ?: return null
    return synchronized(services) {
      services.getOrPut(serviceClass) {
        val ctor = implementation.declaredConstructors.first {
          it.parameterCount == 0 || (it.parameterCount == 1 && it.parameterTypes[0].isInstance(this))
        }
        ctor.isAccessible = true
        if (ctor.parameterCount == 0) ctor.newInstance() else ctor.newInstance(this)
      } as T
    }
  }

  protected fun preloadServices() = PluginManagerCore.services(this).filter { it.preload }.forEach {
    getService(Class.forName(it.serviceInterface))
  }
}

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw IllegalStateException("Service ${T::class.java.name} is not registered")

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()
