// Stand-in for the IDE platform's helper: the dispatcher the calling coroutine runs on.
package com.intellij.platform.ijent

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext

suspend fun currentCoroutineDispatchingContext(): CoroutineContext = coroutineContext[ContinuationInterceptor] ?: EmptyCoroutineContext
