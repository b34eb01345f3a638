/*
 * Picks the IDE's Docker servers out of all remote servers, and gives the local daemon's server,
 * registering one when none exists.
 */
package com.intellij.docker.utils

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager

object DockerUtils {
  /**
   * The Docker servers configured in the IDE.
   */
  @Suppress("UNCHECKED_CAST")
  fun getDockerServers(): List<RemoteServer<DockerCloudConfiguration>> =
    RemoteServersManager.getServers().filter { it.configuration is DockerCloudConfiguration } as List<RemoteServer<DockerCloudConfiguration>>

  /**
   * The local daemon's server, registered on first use.
   */
  @Synchronized
  fun getOrCreateDockerLocalServer(): RemoteServer<DockerCloudConfiguration> =
    getDockerServers().firstOrNull { DockerCloudConfiguration.hasLocalConnectionConfig(it.configuration) }
    ?: RemoteServer("Docker", DockerCloudConfiguration()).also { RemoteServersManager.addServer(it) }
}
