/*
 * Finds the host directory that backs a path inside a Docker container. getMountRoot takes the
 * resolved machine for the path's Docker descriptor and walks the container's bind mounts in
 * order. It returns the first mount whose target is a prefix of the path and whose source maps to
 * a local path. adjustSourcePath does that mapping, stripping the prefixes that are removed on
 * macOS and Windows.
 */
package com.intellij.docker.ijent

import com.github.dockerjava.api.model.Mount
import com.github.dockerjava.api.model.MountType
import com.intellij.openapi.util.SystemInfo
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.path.EelPathException
import com.intellij.platform.eel.provider.EelMachineResolver
import com.intellij.platform.eel.provider.EelMountProvider
import com.intellij.platform.eel.provider.EelMountRoot
import com.intellij.platform.eel.provider.LocalEelDescriptor

internal object DockerMountProvider : EelMountProvider {
  override fun getMountRoot(path: EelPath): EelMountRoot? {
    val descriptor = path.descriptor
    // Callers must pass a path with a Docker descriptor, and any other descriptor throws
    // IllegalArgumentException.
    require(descriptor is DockerEelDescriptor)
    val dockerResolver = EelMachineResolver.EP_NAME.findExtension(DockerEelMachineResolver::class.java) ?: return null
    val machine = dockerResolver.getResolvedEelMachine(descriptor) ?: return null
    // A missing container, info or host config means there are no mounts, so the result is null.
    val mounts = machine.container?.info?.hostConfig?.mounts ?: emptyList()
    for (mount in mounts) {
      // Only bind mounts are considered, and every other mount type is skipped.
      if (mount.type != MountType.BIND) continue

      val targetPath = mount.target?.let { EelPath.parse(it, descriptor) } ?: continue
      if (path.startsWith(targetPath)) {
        // A mount whose source cannot be mapped is skipped, and the search goes on with later
        // mounts.
        val sourcePath = adjustSourcePath(mount) ?: continue
        // A null readOnly counts as writable.
        val isReadOnly = mount.readOnly ?: false
        return DockerMountRoot(targetPath, sourcePath, isReadOnly)
      }
    }

    return null
  }

  // Maps the mount source as seen by the Docker VM back to a local host path
  fun adjustSourcePath(mount: Mount): EelPath? {
    return try {
      mount.source?.let {
        return@let if (SystemInfo.isMac) {
          EelPath.parse(it.removePrefix("/host_mnt"), LocalEelDescriptor)
        }
        else if (SystemInfo.isWindows) {
          // Expects a lowercase drive letter followed by '/'
          val original = it.removePrefix("/run/desktop/mnt/host/")
          // For example, c/Users/me passes, while C/Users or a single letter makes
          // adjustSourcePath return null.
          if (!(original.length > 1 && original[0] in 'a'..'z' && original[1] == '/')) return null
          EelPath.parse(convertToWindowsPath(original), LocalEelDescriptor)
        }
        else {
          EelPath.parse(it, LocalEelDescriptor)
        }
      }
    }
    catch (_: EelPathException) {
      // Any source that EelPath.parse rejects gives null, which getMountRoot treats as a mount to
      // skip.
      null
    }
  }
}
