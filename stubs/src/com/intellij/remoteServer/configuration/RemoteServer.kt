// Stand-in for the IDE platform's remote servers: a named configuration, and the list the IDE holds.
package com.intellij.remoteServer.configuration

import java.util.concurrent.CopyOnWriteArrayList

class RemoteServer<C>(val name: String, val configuration: C)

object RemoteServersManager {
  private val servers = CopyOnWriteArrayList<RemoteServer<*>>()

  fun getServers(): List<RemoteServer<*>> = servers

  fun addServer(server: RemoteServer<*>) = servers.add(server)
}
