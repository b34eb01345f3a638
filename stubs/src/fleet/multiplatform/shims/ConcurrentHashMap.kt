// Stand-in for the platform's multiplatform concurrent map, over the JDK's.
package fleet.multiplatform.shims

class ConcurrentHashMap<K : Any, V : Any> {
  private val map = java.util.concurrent.ConcurrentHashMap<K, V>()

  fun computeIfAbsent(key: K, mappingFunction: (K) -> V): V = map.computeIfAbsent(key, mappingFunction)
}
