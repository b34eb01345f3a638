// Stand-in for the IDE platform's check that the multi-routing file system is the JVM's default.
package com.intellij.execution.eel

import com.intellij.platform.core.nio.fs.MultiRoutingFileSystemProvider
import java.nio.file.FileSystems

object MultiRoutingFileSystemUtils {
  fun isMultiRoutingFsEnabled(): Boolean = FileSystems.getDefault().provider() is MultiRoutingFileSystemProvider
}
