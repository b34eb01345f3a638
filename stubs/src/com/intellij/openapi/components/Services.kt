// Stand-in for the IDE platform's service container: a light service is built once, through its
// constructor, and handed the container's CoroutineScope (and the Project, for a project service).
package com.intellij.openapi.components

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

abstract class ComponentManagerEx(val coroutineScope: CoroutineScope) {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
    val constructor = serviceClass.declaredConstructors.single().apply { isAccessible = true }
    constructor.newInstance(*constructor.parameterTypes.map { if (it == CoroutineScope::class.java) coroutineScope else this }.toTypedArray())
  })

  suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T = getService(serviceClass)
}

inline fun <reified T : Any> ComponentManagerEx.service(): T = getService(T::class.java)
