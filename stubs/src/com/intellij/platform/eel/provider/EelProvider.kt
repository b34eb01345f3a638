// Stand-in for the IDE platform's Eel providers and resolvers: the registered extensions are asked in
// turn, and the local environment answers for what none of them claims.
package com.intellij.platform.eel.provider

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.path.EelPath
import java.io.IOException
import java.nio.file.Path

interface EelProvider {
  fun getEelDescriptor(path: Path): EelDescriptor?

  fun getMountProvider(eelDescriptor: EelDescriptor): EelMountProvider?

  fun getCustomRoots(eelDescriptor: EelDescriptor): Collection<String>?

  suspend fun tryInitialize(path: String): EelMachine?

  companion object {
    val EP_NAME: ExtensionPointName<EelProvider> = ExtensionPointName("com.intellij.eelProvider")
  }
}

interface EelMountRoot

interface EelMountProvider {
  fun getMountRoot(path: EelPath): EelMountRoot?
}

interface EelMachineResolver {
  suspend fun resolveEelMachine(eelDescriptor: EelDescriptor): EelMachine?

  fun getResolvedEelMachine(eelDescriptor: EelDescriptor): EelMachine?

  suspend fun resolveEelMachineByInternalName(internalName: String): EelMachine?

  companion object {
    val EP_NAME: ExtensionPointName<EelMachineResolver> = ExtensionPointName("com.intellij.eelMachineResolver")
  }
}

class EelUnavailableException(message: String, cause: Throwable? = null) : IOException(message, cause)

object LocalEelDescriptor : EelDescriptor {
  override val name: String = "Local"
  override val osFamily: EelOsFamily = if (SystemInfo.isWindows) EelOsFamily.Windows else EelOsFamily.Posix
}

object LocalEelMachine : EelMachine {
  override val internalName: String = "Local"

  /**
   * This stub always throws, whereas the platform's local machine returns the host's own Eel API
   * for the local descriptor.
   */
  override suspend fun toEelApi(descriptor: EelDescriptor): EelApi = throw UnsupportedOperationException("the local API is the host's")

  override fun ownsPath(path: Path): Boolean = EelProviderUtil.getEelDescriptor(path) == LocalEelDescriptor
}

object EelProviderUtil {
  fun getEelDescriptor(path: Path): EelDescriptor =
    EelProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getEelDescriptor(path) } ?: LocalEelDescriptor

  fun getEelDescriptor(project: Project): EelDescriptor = getEelDescriptor(Path.of(project.basePath))

  suspend fun getEelMachine(project: Project): EelMachine = getEelDescriptor(project).resolveEelMachine()
}

suspend fun EelDescriptor.resolveEelMachine(): EelMachine =
  EelMachineResolver.EP_NAME.extensionList.firstNotNullOfOrNull { it.resolveEelMachine(this) } ?: LocalEelMachine
