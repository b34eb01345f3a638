/*
 * Sets up local port forwarding into a devcontainer. forwardPorts stops early unless the project
 * runs on a DockerEelMachine whose container is a devcontainer. It then reads the devcontainer's
 * host configuration and hands each configured port to forwardPort, which opens a tunnel under a
 * project-level coroutine scope. If the configuration cannot be read, nothing is forwarded.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.dockerNotification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelTunnelsApi
import com.intellij.platform.eel.provider.EelProviderUtil
import com.intellij.platform.eel.provider.utils.IjentTunnelsUtil

internal object DevcontainerIjentPortForwarder {

  private val logger = logger<DevcontainerIjentPortForwarder>()

  suspend fun forwardPorts(project: Project) {
    // Projects backed by any other Eel machine, or none, get no forwarding.
    val eelMachine = EelProviderUtil.getEelMachine(project) as? DockerEelMachine ?: return
    val eelDescriptor = EelProviderUtil.getEelDescriptor(project)
    val eel = eelMachine.toEelApi(eelDescriptor)
    val container = eelMachine.computeContainer()
    val devcontainer = Devcontainer.asDevcontainer(container) ?: return
    // On failure getOrNull yields null, so the forwarding loop below does nothing.
    val hostConfig = safeCatching { devcontainer.hostConfig() }.onFailure { exception ->
      if (ApplicationManager.getApplication().isUnitTestMode) {
        // In unit test mode the failure is logged as an error instead of showing a user
        // notification.
        logger.error(exception)
      }
      else {
        dockerNotification(
          DockerBundle.message(
            "devcontainer.notification.failed.to.read.configuration",
            Devcontainer.HOST_CONFIG_PATH,
            exception::class.simpleName),
          type = NotificationType.ERROR)
        logger.warn(exception)
      }
    }.getOrNull()

    // Only the first component of each entry is used as the port number.
    hostConfig?.forwardPorts?.forEach { (port, _) ->
      logger.info("Forwarding port $port for ${eel.descriptor.name}")
      forwardPort(project, eel, port.toUShort())
    }
  }

  private fun forwardPort(project: Project, eel: EelApi, portNumber: UShort) {
    val hostAddr: EelTunnelsApi.HostAddress = EelTunnelsApi.HostAddress.Builder(portNumber).build()
    // The same number serves as the local port and the remote host port. The tunnel runs under the
    // project service's coroutine scope, not the caller's.
    IjentTunnelsUtil.forwardLocalPort(project.service<PortForwardingCoroutineService>().coroutineScope, eel.tunnels, portNumber.toInt(), hostAddr)
  }
}
