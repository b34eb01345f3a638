package com.intellij.docker.agent

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.dockerjava.api.command.InspectContainerResponse
import com.github.dockerjava.api.model.HostConfig
import com.intellij.docker.DockerBinaryPathsProvider
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.cli.CliExecutor
import java.io.IOException

// `docker inspect` prints far more fields than the models hold.
internal val dockerJsonMapper: ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

/**
 * The client of one server's daemon, through the docker CLI found for the server's configuration.
 */
class DockerAgent(private val configuration: DockerCloudConfiguration) {
  private val hostArgs =
    if (DockerCloudConfiguration.hasLocalConnectionConfig(configuration)) emptyArray() else arrayOf("-H", configuration.daemonAddress)

  private suspend fun cli() = CliExecutor(DockerBinaryPathsProvider.getInstanceAsync().getDockerPathWithAutodetection(configuration))

  private suspend fun docker(vararg args: String): ByteArray = cli().execute(*hostArgs, *args)

  /**
   * Null when the daemon has no such container; an [IOException] when it can't be reached.
   */
  suspend fun inspect(containerId: String): DockerContainerInfo? {
    val output = try {
      docker("inspect", "--type", "container", containerId)
    }
    catch (e: IOException) {
      if (e.message.orEmpty().contains("No such object")) return null
      throw e
    }
    return dockerJsonMapper.readValue(output, Array<InspectContainerResponse>::class.java).firstOrNull()?.let(::DockerContainerInfo)
  }

  suspend fun start(containerId: String) {
    docker("start", containerId)
  }

  /**
   * Reads one file out of the container; `docker cp` writes it as a tar archive holding that file alone.
   */
  suspend fun readFile(containerId: String, path: String): ByteArray {
    val tar = docker("cp", "$containerId:$path", "-")
    val size = String(tar, 124, 12).trim(' ', '\u0000').toInt(8)
    return tar.copyOfRange(512, 512 + size)
  }

  /**
   * Starts [command] in the container with its standard input kept open.
   */
  suspend fun exec(containerId: String, command: List<String>): Process =
    cli().start(*hostArgs, "exec", "-i", containerId, *command.toTypedArray())
}

class DockerContainerInfo(private val response: InspectContainerResponse) {
  val id: String
    get() = response.id

  val isRunning: Boolean
    get() = response.state?.running == true

  val hostConfig: HostConfig?
    get() = response.hostConfig

  val labels: Map<String, String>?
    get() = response.config?.labels
}

class DockerAgentContainer(val containerId: String, val info: DockerContainerInfo?, val agent: DockerAgent)
