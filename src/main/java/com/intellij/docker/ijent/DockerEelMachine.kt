/*
 * Tracks one Docker container, keyed by its shortened id, and resolves which Docker server
 * currently holds it so an EelApi can be built on top of it. A cached server and container are
 * reused when still valid; otherwise every known server is inspected in parallel by
 * findContainerInAnyServer. A mutex guards the resolution state, and the public entry points take
 * it before calling resolveServerAndContainer. Failures are remembered: a missing container stays
 * an error until invalidated, and a daemon failure blocks new attempts for three seconds.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.utils.DockerUtils
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.provider.EelProviderUtil
import com.intellij.platform.eel.provider.EelUnavailableException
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

@ApiStatus.Internal
class DockerEelMachine(
  val containerId: ShortedContainerId,
  container: DockerAgentContainer?,
  server: RemoteServer<DockerCloudConfiguration>?,
) : EelMachine {
  constructor(containerId: ShortedContainerId) : this(containerId, null, null)

  override val internalName: String = "Docker-$containerId"

  /**
   * Serializes resolution and invalidation, so that two callers never scan servers at the same
   * time or overwrite each other's cached server and container.
   */
  private val mutex: Mutex = Mutex()

  /**
   * State holder of the last known server of the container.
   *
   * To access the server and the container taking account of their real state,
   * call [resolveServerAndContainer].
   */
  private var cachedServer: RemoteServer<DockerCloudConfiguration>? = server

  // Used to avoid rescanning docker servers too often
  private var lastConnectionAttempt: Long? = null
  /**
   * A not-found error is stored here and rethrown by every later resolve, without any server scan,
   * until doInvalidateContainer clears it.
   */
  private var cannotFindContainerException: EelUnavailableException? = null

  /**
   * The field is volatile so that readers outside the mutex see the latest value. It becomes null
   * on invalidation and is refilled by resolution.
   */
  @Volatile
  var container: DockerAgentContainer? = container
    private set

  suspend fun computeContainer(): DockerAgentContainer? = mutex.withLock { resolveServerAndContainer().second }

  override suspend fun toEelApi(descriptor: EelDescriptor): EelApi {
    // Only a DockerEelDescriptor with this machine's container id is accepted; any other
    // descriptor is a caller error.
    if (!(descriptor is DockerEelDescriptor && descriptor.containerId == containerId)) {
      error("Wrong descriptor: $descriptor for machine: $this")
    }

    val (server, container) = getRunningServerAndContainer()
    // The lambda lets the deploying strategy fetch a fresh running container later, through the
    // same locked path.
    return DockerIjentDeployingStrategy.getOrCreateIjentApi(
      server,
      descriptor,
      container.agent,
      container.containerId,
      { getRunningServerAndContainer().second }
    )
  }

  internal suspend fun setupContainerAndServer(container: DockerAgentContainer, server: RemoteServer<DockerCloudConfiguration>) {
    mutex.withLock {
      // Rejects a container whose id doesn't shorten to this machine's id, so the machine is never
      // bound to a different container.
      require(ShortedContainerId(container.containerId) == containerId) {
        "Container ID mismatch: expected $containerId, got ${container.containerId}"
      }
      // Clearing first drops any stored not-found error, which would otherwise make every later
      // resolve throw despite the new container.
      doInvalidateContainer()

      this.container = container
      this.cachedServer = server
    }
  }

  override fun ownsPath(path: Path): Boolean {
    // A path without a Docker descriptor can't be in this container
    val descriptor = EelProviderUtil.getEelDescriptor(path) as? DockerEelDescriptor ?: return false
    return descriptor.containerId == containerId
  }

  @VisibleForTesting
  internal suspend fun getRunningServerAndContainer(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer> {
    return mutex.withLock {
      val serverAndContainer = resolveServerAndContainer()
      // A null info counts as not running. The cached container is dropped and resolution runs
      // again, which re-inspects the daemon, and that second result is returned as resolved.
      if (serverAndContainer.second.info?.isRunning == true) {
        return@withLock serverAndContainer
      }
      else {
        doInvalidateContainer()
        resolveServerAndContainer()
      }
    }
  }

  internal suspend fun invalidateContainer() {
    mutex.withLock {
      doInvalidateContainer()
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Exact class equality is required, so a subclass instance never equals a DockerEelMachine
    // with the same id.
    if (javaClass != other?.javaClass) return false

    other as DockerEelMachine

    if (containerId != other.containerId) return false

    return true
  }

  override fun hashCode(): Int {
    return containerId.hashCode()
  }

  @VisibleForTesting
  internal suspend fun resolveServerAndContainer(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer> {
    // The checks run in order: the stored not-found error first, then the throttle. For example,
    // after a failure at 10000 ms, a call at 12500 ms throws because 2500 is at most 3000, and a
    // call at 13100 ms proceeds.
    cannotFindContainerException?.let { throw it }
    lastConnectionAttempt?.let {
      // Do not try to reconnect to docker servers too often
      if (System.currentTimeMillis() - it <= 3000) {
        throw EelUnavailableException(DockerBundle.message("DockerTargetTerminalStepBase.error.cannot.connect.to.daemon"))
      }
    }

    // The local server is always included, even when no other servers are configured.
    val dockerServers = DockerUtils.getDockerServers() + DockerUtils.getOrCreateDockerLocalServer()
    val result = safeCatching {
      // Try to use the cached server and container if they exist and are still valid
      cachedServer?.let { server ->
        if (server in dockerServers) {
          // A cached container is returned without re-inspecting it. Callers that need its live
          // state invalidate first.
          container?.let { return@safeCatching server to it }

          val container = getContainerById(server, containerId)
          if (container != null) {
            this.container = container
            return@safeCatching server to container
          }
        }
      }

      // If the cached server or container is not valid anymore, find a new one
      findContainerInAnyServer(containerId, dockerServers.toSet())
    }
    // Only connection or inspection failures set the throttle timestamp; a clean "not found" does
    // not.
    result.exceptionOrNull()?.let {
      lastConnectionAttempt = System.currentTimeMillis()
      throw EelUnavailableException(DockerBundle.message("DockerTargetTerminalStepBase.error.cannot.connect.to.daemon"), it)
    }
    result.getOrNull()?.let { (server, container) ->
      this.cachedServer = server
      this.container = container
      return@resolveServerAndContainer server to container
    }

    // This point is reached only when no server, cached or scanned, reports the container.
    throwCannotFindContainerException()
  }

  private fun throwCannotFindContainerException(): Nothing {
    EelUnavailableException(DockerBundle.message("cannot.find.container.with.id.0", containerId)).let {
      cannotFindContainerException = it
      throw it
    }
  }

  private fun doInvalidateContainer() {
    container = null
    cannotFindContainerException = null
  }
}

@VisibleForTesting
suspend fun findContainerInAnyServer(
  containerId: ShortedContainerId,
  servers: Set<RemoteServer<DockerCloudConfiguration>>,
): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? = coroutineScope {

  // With no servers there is nothing to inspect, so the result is null.
  if (servers.isEmpty()) return@coroutineScope null

  // Servers are sorted, local first and then by name, which sets the launch order. All lookups
  // still run concurrently, and the first one to find the container wins.
  val sortedServers = servers.sortedWith(ServerComparator())

  val result = CompletableDeferred<Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>?>()
  // Only "not found" and failed lookups are counted. With 3 servers where 2 fail and 1 finds
  // nothing, the result is null; if all 3 fail, the errors are wrapped in an IOException.
  val finishedCount = AtomicInteger(0)
  val exceptions: ConcurrentList<Throwable> = ContainerUtil.createConcurrentList()

  val total = sortedServers.size

  for (server in sortedServers) {
    launch {
      safeCatching {
        getContainerById(server, containerId)
      }.onSuccess {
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
    // Once a result is ready or the await is cancelled, the remaining lookups are cancelled so the
    // scope doesn't wait for slow daemons.
    coroutineContext.job.children.forEach { it.cancel() }
  }
}

/**
 * The container with that id on that server, or null; an exception when the daemon can't be reached.
 */
suspend fun getContainerById(server: RemoteServer<DockerCloudConfiguration>, containerId: ShortedContainerId): DockerAgentContainer? {
  // A new agent is built from the server configuration on each call; nothing is shared between
  // calls.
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
  // A null container is ignored. A container with no info is treated as stopped and is started.
  if (container != null && container.info?.isRunning != true) {
    container.agent.start(container.containerId)
  }
}
