/*
 * Deploys IJent into a container by running its command through `docker exec -i`, and keeps one
 * API per short container id. A shared mutex serializes every lookup and deployment, so two
 * callers never deploy at once, even for different containers.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.platform.eel.EelApi
import com.intellij.platform.ijent.spi.IjentApi
import com.intellij.platform.ijent.spi.IjentDeployingStrategy
import com.intellij.platform.ijent.spi.deployIjent
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Starts IJent's process inside a container through `docker exec -i`.
 */
internal class DockerIjentDeployingStrategy(private val agent: DockerAgent, private val containerId: String) : IjentDeployingStrategy {
  override suspend fun createProcess(command: List<String>): Process = agent.exec(containerId, command)

  companion object {
    private val mutex = Mutex()
    // Keyed by the descriptor's short id, so a full and a short id of one container share an
    // entry.
    private val apis = HashMap<ShortedContainerId, IjentApi>()

    /**
     * One API per container, reused while its process lives; a dead one is deployed again in the running
     * container that [getContainer] gives.
     */
    suspend fun getOrCreateIjentApi(
      server: RemoteServer<DockerCloudConfiguration>,
      descriptor: DockerEelDescriptor,
      agent: DockerAgent,
      containerId: String,
      getContainer: suspend () -> DockerAgentContainer,
    ): EelApi = mutex.withLock {
      val id = descriptor.containerId
      val previous = apis[id]
      if (previous != null && previous.isRunning) return@withLock previous
      // A first deployment uses the agent and id passed in. A redeploy after the process died asks
      // getContainer instead, and the new API replaces the dead one in the map.
      val strategy = if (previous == null) DockerIjentDeployingStrategy(agent, containerId)
      else getContainer().let { DockerIjentDeployingStrategy(it.agent, it.containerId) }
      deployIjent(strategy, descriptor).also { apis[id] = it }
    }
  }
}
