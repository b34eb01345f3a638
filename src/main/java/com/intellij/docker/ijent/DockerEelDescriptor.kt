/*
 * Identifies a Docker container as a Posix Eel environment by its shortened container id. The root
 * path is the Docker path prefix followed by that id. One constructor keeps the live container and
 * its server. The other takes only an id and leaves both null. Equality and hashing use only the
 * root path string, so descriptors built either way for the same id are equal. createEelDescriptor
 * is a shorthand for the full constructor.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.ijent.mrfs.EelDockerMrfsBackend
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelDescriptorWithoutNativeFileChooserSupport
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.EelPathBoundDescriptor
import com.intellij.remoteServer.configuration.RemoteServer
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

/**
 * Provides an [EelDescriptor] for a given [container] on a given [server].
 */
@ApiStatus.Internal
class DockerEelDescriptor private constructor(val containerId: ShortedContainerId,
                                              internal val container: DockerAgentContainer?,
                                              weakServer: RemoteServer<DockerCloudConfiguration>?) : EelDescriptorWithoutNativeFileChooserSupport, EelPathBoundDescriptor {
  override val osFamily: EelOsFamily = EelOsFamily.Posix

  override val name: String = "Docker: $containerId"

  /**
   * Computed once; rootPath builds a new Path from it on each access.
   */
  private val rootPathString = EelDockerMrfsBackend.DOCKER_PATH_PREFIX + containerId

  /**
   * Null when the descriptor was built from an id string alone.
   */
  internal val server: RemoteServer<DockerCloudConfiguration>? = weakServer

  constructor(container: DockerAgentContainer, server: RemoteServer<DockerCloudConfiguration>) : this(
    containerId = ShortedContainerId(container.containerId),
    container = container,
    weakServer = server)

  /**
   * Callers using container or server must handle null for descriptors made this way.
   */
  constructor(containerId: String) : this(
    containerId = ShortedContainerId(containerId),
    container = null,
    weakServer = null)

  override val rootPath: Path
    get() = Path.of(rootPathString)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Two descriptors with the same id match even if one has no container or server.
    if (other !is DockerEelDescriptor) return false

    // Descriptors are identified by their root path only.
    if (rootPathString != other.rootPathString) return false

    return true
  }

  override fun hashCode(): Int {
    // Hashes the same string equals compares, so equal descriptors share a hash.
    return rootPathString.hashCode()
  }
}

/**
 * Builds the full form, keeping both this container and the given server.
 */
@ApiStatus.Internal
fun DockerAgentContainer.createEelDescriptor(server: RemoteServer<DockerCloudConfiguration>): EelDescriptor = DockerEelDescriptor(this, server)
