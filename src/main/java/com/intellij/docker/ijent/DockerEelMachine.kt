package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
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
  private var cannotFindContainerException: EelUnavailableException? = null

  /**
   * Volatile because the public getter reads it outside the mutex.
   */
  @Volatile
  var container: DockerAgentContainer? = container
    private set

  suspend fun computeContainer(): DockerAgentContainer? = mutex.withLock { resolveServerAndContainer().second }

  override suspend fun toEelApi(descriptor: EelDescriptor): EelApi {
    // A machine only serves descriptors for its own container ID.
    if (!(descriptor is DockerEelDescriptor && descriptor.containerId == containerId)) {
      error("Wrong descriptor: $descriptor for machine: $this")
    }

    val (server, container) = getRunningServerAndContainer()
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
      require(ShortedContainerId(container.containerId) == containerId) {
        "Container ID mismatch: expected $containerId, got ${container.containerId}"
      }
      // Clears any sticky not-found error so the supplied container becomes usable right away.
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
      // If the container is not running, the cached instance is dropped and resolved once more;
      // that second result is returned even if it is still not running.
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
    // Equality depends only on the container ID, so machines built with different cached state are
    // equal.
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
    // A "not found" result is sticky: it is rethrown without rescanning until setup or
    // invalidation clears it.
    cannotFindContainerException?.let { throw it }
    // Only a failed scan sets this timestamp, so for 3000 ms after a failure every call fails at
    // once without contacting any server.
    lastConnectionAttempt?.let {
      // Do not try to reconnect to docker servers too often
      if (System.currentTimeMillis() - it <= 3000) {
        throw EelUnavailableException(DockerBundle.message("DockerTargetTerminalStepBase.error.cannot.connect.to.daemon"))
      }
    }

    val dockerServers = DockerUtils.getDockerServers() + DockerUtils.getOrCreateDockerLocalServer()
    val result = safeCatching {
      // Try to use the cached server and container if they exist and are still valid
      cachedServer?.let { server ->
        if (server in dockerServers) {
          // The cached container is returned without checking that it still exists; callers
          // needing a live one use getRunningServerAndContainer.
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
    result.exceptionOrNull()?.let {
      lastConnectionAttempt = System.currentTimeMillis()
      throw EelUnavailableException(DockerBundle.message("DockerTargetTerminalStepBase.error.cannot.connect.to.daemon"), it)
    }
    result.getOrNull()?.let { (server, container) ->
      this.cachedServer = server
      this.container = container
      return@resolveServerAndContainer server to container
    }

    throwCannotFindContainerException()
  }

  private fun throwCannotFindContainerException(): Nothing {
    // Stored so later calls fail fast with the same exception.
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
