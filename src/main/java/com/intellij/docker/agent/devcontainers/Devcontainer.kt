/*
 * Wraps a container that carries the devcontainer.local_folder label and reads its host
 * configuration, a JSON file inside the container, through the agent's `docker cp`. The private
 * constructor leaves asDevcontainer as the way to get one.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.dockerJsonMapper

class Devcontainer private constructor(private val container: DockerAgentContainer) {
  /**
   * Mutable, with a default, so Jackson builds it through the no-argument constructor and the
   * setter.
   */
  class HostConfig {
    /**
     * Port numbers as keys.
     */
    var forwardPorts: Map<String, Any?>? = null
  }

  /**
   * Throws if `docker cp` fails, for example when the file is missing, or if the text is not JSON;
   * unknown fields are ignored by the shared mapper.
   */
  suspend fun hostConfig(): HostConfig =
    dockerJsonMapper.readValue(container.agent.readFile(container.containerId, HOST_CONFIG_PATH), HostConfig::class.java)

  companion object {
    const val HOST_CONFIG_PATH = "/.jbdevcontainer/config/JetBrains/host-config.json"

    /**
     * Null unless the container was made for a devcontainer.
     */
    fun asDevcontainer(container: DockerAgentContainer?): Devcontainer? =
      container?.takeIf { it.info?.labels?.containsKey("devcontainer.local_folder") == true }?.let(::Devcontainer)
  }
}
