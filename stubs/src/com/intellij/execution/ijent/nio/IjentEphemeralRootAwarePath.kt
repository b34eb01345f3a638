// Stand-in for the IDE platform's path that wraps another one; it prints as the path it wraps.
package com.intellij.execution.ijent.nio

import java.nio.file.Path

class IjentEphemeralRootAwarePath(val originalPath: Path) : Path by originalPath {
  override fun toString(): String = originalPath.toString()
}
