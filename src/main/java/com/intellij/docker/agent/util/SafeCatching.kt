package com.intellij.docker.agent.util

import kotlin.coroutines.cancellation.CancellationException

/**
 * Like [runCatching], but a [CancellationException] is rethrown so that cancellation still works.
 */
inline fun <T> safeCatching(block: () -> T): Result<T> =
  try {
    Result.success(block())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }
