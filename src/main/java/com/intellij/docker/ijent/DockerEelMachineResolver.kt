/*
 * Resolves Docker eel descriptors and internal names to DockerEelMachine objects, caching one per
 * shortened container id; whichever lookup runs first for an id decides which constructor builds
 * the shared cached machine.
 */
package com.intellij.docker.ijent

import com.intellij.docker.ijent.mrfs.EelDockerMrfsBackend
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.provider.EelMachineResolver
import fleet.multiplatform.shims.ConcurrentHashMap

internal class DockerEelMachineResolver : EelMachineResolver {
  private val cache: ConcurrentHashMap<ShortedContainerId, DockerEelMachine> = ConcurrentHashMap()

  override suspend fun resolveEelMachine(eelDescriptor: EelDescriptor): DockerEelMachine? {
    return getResolvedEelMachine(eelDescriptor)
  }

  override fun getResolvedEelMachine(eelDescriptor: EelDescriptor): DockerEelMachine? {
    // Descriptors of other types give null; otherwise the cached machine for the container id is
    // returned, whatever server or container this descriptor carries.
    return (eelDescriptor as? DockerEelDescriptor)?.let { dockerDescriptor ->
      cache.computeIfAbsent(
        key = dockerDescriptor.containerId,
        mappingFunction = { DockerEelMachine(containerId = dockerDescriptor.containerId, container = dockerDescriptor.container, server = dockerDescriptor.server) }
      )
    }
  }

  override suspend fun resolveEelMachineByInternalName(internalName: String): DockerEelMachine? {
    // A null from substringAfterPrefix ends the lookup with null; otherwise a machine built from
    // the id alone is cached.
    return with(EelDockerMrfsBackend) { internalName.substringAfterPrefix("Docker-") }
      ?.let { ShortedContainerId(it) }
      ?.let { containerId -> cache.computeIfAbsent(key = containerId, mappingFunction = { DockerEelMachine(containerId) }) }
  }
}
