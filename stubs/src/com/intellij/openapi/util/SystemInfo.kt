// Stand-in for the IDE platform's SystemInfo: the operating system, from os.name.
package com.intellij.openapi.util

object SystemInfo {
  private val osName = System.getProperty("os.name")
  val isMac: Boolean = osName.startsWith("Mac")
  val isWindows: Boolean = osName.startsWith("Windows")
}
