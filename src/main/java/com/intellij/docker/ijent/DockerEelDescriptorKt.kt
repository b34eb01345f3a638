@file:JvmName("DockerEelDescriptorKt")

package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.platform.eel.EelDescriptor
import com.intellij.remoteServer.configuration.RemoteServer
import org.jetbrains.annotations.ApiStatus

/**
 * Callable from Java as a static in DockerEelDescriptorKt; keeps both container and server.
 */
@ApiStatus.Internal
fun DockerAgentContainer.createEelDescriptor(server: RemoteServer<DockerCloudConfiguration>): EelDescriptor = DockerEelDescriptor(this, server)
