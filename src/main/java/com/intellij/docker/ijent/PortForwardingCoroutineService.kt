package com.intellij.docker.ijent

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Its scope lives as long as the project, and so do the tunnels started in it.
 */
@Service(Service.Level.PROJECT)
internal class PortForwardingCoroutineService(val coroutineScope: CoroutineScope)

/**
 * Forwards the devcontainer's ports when a project opens in it.
 */
internal class DevcontainerPortForwardingActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    DevcontainerIjentPortForwarder.forwardPorts(project)
  }
}
