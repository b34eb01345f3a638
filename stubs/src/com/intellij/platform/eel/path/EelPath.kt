// Stand-in for the IDE platform's EelPath: an absolute path in an environment, compared by segments.
package com.intellij.platform.eel.path

import com.intellij.platform.eel.EelDescriptor

class EelPathException(raw: String, reason: String) : RuntimeException("$raw: $reason")

data class EelPath(val descriptor: EelDescriptor, val root: String, val parts: List<String>) {
  fun startsWith(other: EelPath): Boolean =
    descriptor == other.descriptor && root == other.root && parts.take(other.parts.size) == other.parts

  override fun toString(): String = root + parts.joinToString(if (root == "/") "/" else "\\")

  companion object {
    fun parse(raw: String, descriptor: EelDescriptor): EelPath {
      val root = when {
        raw.startsWith("/") -> "/"
        // This stub accepts only drive-letter roots followed by a backslash; UNC roots such as
        // \\server\share, which the platform parses, throw here.
        Regex("[a-zA-Z]:\\\\.*").matches(raw) -> raw.take(3)
        else -> throw EelPathException(raw, "not an absolute path")
      }
      return EelPath(descriptor, root, raw.substring(root.length).split('/', '\\').filter { it.isNotEmpty() })
    }
  }
}
