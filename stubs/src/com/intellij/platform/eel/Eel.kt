// Stand-in for the IDE platform's Eel types: an environment (a descriptor), the machine behind it, and its API.
package com.intellij.platform.eel

import java.nio.file.Path

enum class EelOsFamily { Posix, Windows }

interface EelDescriptor {
  val name: String
  val osFamily: EelOsFamily
}

interface EelDescriptorWithoutNativeFileChooserSupport : EelDescriptor

interface EelPathBoundDescriptor : EelDescriptor {
  val rootPath: Path
}

interface EelMachine {
  val internalName: String

  suspend fun toEelApi(descriptor: EelDescriptor): EelApi

  fun ownsPath(path: Path): Boolean
}

interface EelApi {
  val descriptor: EelDescriptor
  val tunnels: EelTunnelsApi
}

interface EelTunnelsApi {
  data class HostAddress(val hostname: String, val port: UShort) {
    class Builder(private val port: UShort) {
      fun build(): HostAddress = HostAddress("localhost", port)
    }
  }
}
