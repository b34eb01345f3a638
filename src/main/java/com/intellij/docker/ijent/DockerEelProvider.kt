/*
 * Maps paths that point into Docker containers to Docker eel descriptors, and gets a container
 * ready when such a path is first used. getEelDescriptor reads a container id from the path text.
 * It accepts the id for an IJent path only when the path's file system is the one registered for
 * that container, and it always accepts it for a multi-routing path. Ephemeral-root wrappers are
 * unwrapped along the way. tryInitialize reuses getEelDescriptor, resolves the machine, starts its
 * container and then asks the multi-routing file system for the path's backend.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.ijent.mrfs.EelDockerMrfsBackend
import com.intellij.execution.eel.MultiRoutingFileSystemUtils
import com.intellij.execution.ijent.nio.IjentEphemeralRootAwarePath
import com.intellij.platform.core.nio.fs.MultiRoutingFileSystemProvider
import com.intellij.platform.core.nio.fs.MultiRoutingFsPath
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.provider.EelMountProvider
import com.intellij.platform.eel.provider.EelProvider
import com.intellij.platform.eel.provider.resolveEelMachine
import com.intellij.platform.ijent.community.impl.nio.IjentNioFileSystem
import com.intellij.platform.ijent.community.impl.nio.IjentNioPath
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.InvalidPathException
import java.nio.file.Path

private class DockerEelProvider : EelProvider {
  override fun getEelDescriptor(path: Path): DockerEelDescriptor? {
    var p = path
    while (true) {
      val separator = FileSystems.getDefault().separator
      // Separators are normalized so that extractIdFromPath sees forward slashes on Windows, where
      // the default separator is a backslash.
      val normalizedPath = p.toString().replace(separator, "/")
      // A path with no container id ends the search at once, before any unwrapping.
      val containerId = EelDockerMrfsBackend.extractIdFromPath(normalizedPath) ?: return null
      if (p is IjentNioPath) {
        val uri = URI("ijent", "docker", "/$containerId", null, null)
        val fs = FileSystems.getFileSystem(uri) as? IjentNioFileSystem ?: return null
        return if (fs == p.getFileSystem()) {
          DockerEelDescriptor(containerId)
        }
        else {
          null
        }
      }
      if (p is MultiRoutingFsPath) {
        return DockerEelDescriptor(containerId)
      }
      // Unwrap ephemeral-root paths and check the path they wrap
      if (p !is IjentEphemeralRootAwarePath) break
      // The loop goes on with the wrapped path, and any other path type ends the loop with null.
      p = p.originalPath
    }
    return null
  }

  override fun getMountProvider(eelDescriptor: EelDescriptor): EelMountProvider? {
    if (eelDescriptor !is DockerEelDescriptor) return null
    return DockerMountProvider
  }

  override fun getCustomRoots(eelDescriptor: EelDescriptor): Collection<String>? {
    // The single custom root is the Docker path prefix followed by the container id.
    return if (eelDescriptor is DockerEelDescriptor) listOf(EelDockerMrfsBackend.DOCKER_PATH_PREFIX + eelDescriptor.containerId) else null
  }

  override suspend fun tryInitialize(path: String): EelMachine? {
    if (!MultiRoutingFileSystemUtils.isMultiRoutingFsEnabled()) return null
    val machine: DockerEelMachine
    try {
      // Strings that the default file system rejects raise InvalidPathException, which is treated
      // as not a Docker path.
      val descriptor = getEelDescriptor(Path.of(path)) ?: return null
      machine = descriptor.resolveEelMachine() as DockerEelMachine
    } catch (e: InvalidPathException) {
      return null
    }

    // A failure of this first start is not thrown; it is handled by the retry below, and an
    // exception from the retry reaches the caller.
    val initializeResult = safeCatching {
      startContainerIfNotRunning(machine.computeContainer())
    }
    // On failure, drop the cached container, look it up again and start it
    initializeResult.onFailure {
      machine.invalidateContainer()
      val container = machine.computeContainer()
      startContainerIfNotRunning(container)
    }

    val multiRoutingFsImpl = FileSystems.getDefault().provider() as MultiRoutingFileSystemProvider
    // The returned backend is discarded, and the call only runs after the container has been
    // started.
    multiRoutingFsImpl.theOnlyFileSystem.getBackend(path)
    return machine
  }
}
