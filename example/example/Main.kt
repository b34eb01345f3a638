// The start: does the host's part for one container path, as the IDE would, and prints what the plug-in
// gives. It is compiled with the plug-in but is no part of it.
package example

import com.intellij.openapi.project.Project
import com.intellij.platform.eel.EelPathBoundDescriptor
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.EelProvider
import com.intellij.platform.eel.provider.EelProviderUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

fun main(args: Array<String>) = runBlocking {
  val path = args.single()
  val providers = EelProvider.EP_NAME.extensionList
  val machine = providers.firstNotNullOfOrNull { it.tryInitialize(path) } ?: return@runBlocking println("no machine for $path")
  println("machine: ${machine.internalName}")
  val descriptor = EelProviderUtil.getEelDescriptor(Path.of(path))
  println("descriptor: ${descriptor.name}")
  println("API of: ${machine.toEelApi(descriptor).descriptor.name}")
  val mountProvider = providers.firstNotNullOfOrNull { it.getMountProvider(descriptor) }
  val pathInContainer = path.removePrefix((descriptor as EelPathBoundDescriptor).rootPath.toString()).ifEmpty { "/" }
  println("mount root: ${mountProvider?.getMountRoot(EelPath.parse(pathInContainer, descriptor))}")
  val projectScope = CoroutineScope(SupervisorJob())
  Project.open(path, projectScope)
  println("Project open; press Enter to close it")
  readlnOrNull()
  projectScope.cancel()
}
