// Stand-in for the IDE platform's user data: values kept under typed keys.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

class Key<T>(private val name: String) {
  override fun toString(): String = name
}

open class UserDataHolderBase {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getUserData(key: Key<T>): T? = userData[key] as T?

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T = (userData.putIfAbsent(key, value) ?: value) as T
}

inline fun <T : Any> UserDataHolderBase.getOrCreateUserData(key: Key<T>, producer: () -> T): T =
  getUserData(key) ?: putUserDataIfAbsent(key, producer())
