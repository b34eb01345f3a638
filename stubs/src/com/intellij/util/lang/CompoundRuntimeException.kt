// Stand-in for the IDE platform's exception that holds several others.
package com.intellij.util.lang

class CompoundRuntimeException(exceptions: List<Throwable>) : RuntimeException(exceptions.joinToString("; ")) {
  init {
    exceptions.forEach(::addSuppressed)
  }
}
