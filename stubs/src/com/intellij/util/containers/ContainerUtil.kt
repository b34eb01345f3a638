// Stand-in for the IDE platform's concurrent list.
package com.intellij.util.containers

typealias ConcurrentList<E> = java.util.concurrent.CopyOnWriteArrayList<E>

object ContainerUtil {
  fun <E> createConcurrentList(): ConcurrentList<E> = ConcurrentList()
}
