package com.intellij.docker

import com.intellij.openapi.util.UserDataHolderBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A Docker server's settings: the daemon address the docker CLI is pointed at with `-H`.
 * An empty address leaves the CLI to its own default, the local daemon.
 */
class DockerCloudConfiguration(val daemonAddress: String = "") {
  /**
   * Per-configuration values, such as the docker executable found for it.
   */
  val cache: UserDataHolderBase = UserDataHolderBase()

  companion object {
    @JvmStatic
    fun hasLocalConnectionConfig(configuration: DockerCloudConfiguration): Boolean = configuration.daemonAddress.isEmpty()
  }
}

/**
 * The docker executable that talks to a configuration that is not local: the CLI found on this machine.
 */
suspend fun dockerPathAutodetection(configuration: DockerCloudConfiguration): String =
  withContext(Dispatchers.IO) { DockerBinaryPathsProvider.computeDockerPath() }
