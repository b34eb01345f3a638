// Stand-in for the IDE platform's suspending lazy value: computed once, in the given scope, on first use.
package com.intellij.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlin.coroutines.CoroutineContext

interface SuspendingLazy<out T> {
  suspend fun getValue(): T
}

fun <T> suspendingLazy(scope: CoroutineScope, context: CoroutineContext, initializer: suspend CoroutineScope.() -> T): SuspendingLazy<T> {
  val deferred = scope.async(context, CoroutineStart.LAZY, initializer)
  return object : SuspendingLazy<T> {
    override suspend fun getValue(): T = deferred.await()
  }
}
