package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.util.safeCatching
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.lang.CompoundRuntimeException
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
suspend fun findContainerInAnyServer(
  containerId: ShortedContainerId,
  servers: Set<RemoteServer<DockerCloudConfiguration>>,
): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? = coroutineScope {

  // With no servers the counter could never reach total, so await would hang.
  if (servers.isEmpty()) return@coroutineScope null

  val sortedServers = servers.sortedWith(ServerComparator())

  val result = CompletableDeferred<Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>?>()
  val finishedCount = AtomicInteger(0)
  val exceptions: ConcurrentList<Throwable> = ContainerUtil.createConcurrentList()

  val total = sortedServers.size

  for (server in sortedServers) {
    launch {
      safeCatching {
        getContainerById(server, containerId)
      }.onSuccess {
        // The first server to find the container wins; later complete calls are ignored.
        if (it != null) {
          // found
          result.complete(server to it)
        }
        else {
          // not found
          if (finishedCount.incrementAndGet() == total) {
            result.complete(null)
          }
        }
      }.onFailure {
        exceptions.add(it)
        if (finishedCount.incrementAndGet() == total) {
          // An exception is raised only if every server failed; a mix of failures and misses ends
          // in null.
          if (exceptions.size == total) {
            result.completeExceptionally(IOException(CompoundRuntimeException(exceptions)))
          }
          else {
            result.complete(null)
          }
        }
      }
    }
  }
  try {
    result.await()
  }
  finally {
    // Cancel the lookups still running once a result is settled; otherwise coroutineScope would
    // wait for every server before returning.
    coroutineContext.job.children.forEach { it.cancel() }
  }
}

/**
 * The container with that id on that server, or null; an exception when the daemon can't be reached.
 */
suspend fun getContainerById(server: RemoteServer<DockerCloudConfiguration>, containerId: ShortedContainerId): DockerAgentContainer? {
  val agent = DockerAgent(server.configuration)
  val info = agent.inspect(containerId.toString()) ?: return null
  return DockerAgentContainer(info.id, info, agent)
}

/**
 * The local server first, then by name.
 */
class ServerComparator : Comparator<RemoteServer<DockerCloudConfiguration>> by compareBy(
  { !DockerCloudConfiguration.hasLocalConnectionConfig(it.configuration) },
  { it.name })

suspend fun startContainerIfNotRunning(container: DockerAgentContainer?) {
  if (container != null && container.info?.isRunning != true) {
    container.agent.start(container.containerId)
  }
}
