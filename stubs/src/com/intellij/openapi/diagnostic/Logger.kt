// Stand-in for the IDE platform's logger: writes to standard error.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun info(message: String) = System.err.println("INFO $category: $message")

  fun warn(t: Throwable) = System.err.println("WARN $category: $t")

  fun error(t: Throwable) = System.err.println("ERROR $category: $t")
}

inline fun <reified T : Any> logger(): Logger = Logger(T::class.java.name)
