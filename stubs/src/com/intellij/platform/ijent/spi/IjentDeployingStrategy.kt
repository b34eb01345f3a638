// Stand-in for the IDE platform's IJent deployment. No IJent binary is here: the strategy is asked to
// start a plain `cat` in the target, and the API lives as long as that process does.
package com.intellij.platform.ijent.spi

import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelTunnelsApi

interface IjentDeployingStrategy {
  suspend fun createProcess(command: List<String>): Process
}

class IjentApi(override val descriptor: EelDescriptor, private val process: Process) : EelApi {
  override val tunnels: EelTunnelsApi = object : EelTunnelsApi {}

  val isRunning: Boolean
    get() = process.isAlive
}

suspend fun deployIjent(strategy: IjentDeployingStrategy, descriptor: EelDescriptor): IjentApi =
  IjentApi(descriptor, strategy.createProcess(listOf("cat")))
