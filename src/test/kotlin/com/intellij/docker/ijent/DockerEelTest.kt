/*
 * Tests the Docker Eel plug-in end to end with the docker executable on PATH, creating real
 * containers through it. Covers descriptors from container paths, machine resolution and its
 * caches, the search across servers, IJent deployment, mount roots, devcontainer port forwarding
 * and where the docker executable is found.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerBinaryPathsProvider
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.cli.CliExecutor
import com.intellij.execution.ijent.nio.IjentEphemeralRootAwarePath
import com.intellij.openapi.project.Project
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.*
import com.intellij.platform.ijent.spi.IjentApi
import com.intellij.remoteServer.configuration.*
import kotlinx.coroutines.*
import java.io.*
import java.net.*
import java.nio.file.Path
import java.util.UUID
import kotlin.test.*

class DockerEelTest {
  // Runs docker and gives its trimmed standard output, such as a new container's id from `run -d`.
  // A non-zero exit fails the test with an IOException.
  private fun docker(vararg args: String) = runBlocking { String(CliExecutor("docker").execute(*args)).trim() }
  // A new address on each call; the tests treat each one as a separate daemon.
  private fun daemon() = "tcp://stub-${UUID.randomUUID()}"
  private fun server(host: String) = RemoteServer(host, DockerCloudConfiguration(host))
  // The container's root as the plug-in names it: the prefix plus the first 12 characters of the
  // id, so id 0123456789abcdef gives /docker-0123456789ab.
  private fun path(id: String) = "/docker-${id.take(12)}"
  // Expects exactly one EelProvider to be registered; single() throws otherwise.
  private val provider = EelProvider.EP_NAME.extensionList.single()
  private val resolver = EelMachineResolver.EP_NAME.findExtension(DockerEelMachineResolver::class.java)!!
  private val missing = ShortedContainerId("000000000000")

  @Test
  fun `a container path gives its descriptor`() {
    // No docker call is made here: the descriptor comes from the path alone, with the 16-character
    // id cut to 12. A wrapped path maps the same way, and a path outside the prefix gives null.
    val descriptor = provider.getEelDescriptor(Path.of("/docker-0123456789abcdef/src"))!!
    assertEquals(DockerEelDescriptor("0123456789ab"), descriptor)
    assertEquals(descriptor, provider.getEelDescriptor(IjentEphemeralRootAwarePath(Path.of("/docker-0123456789ab"))))
    assertNull(provider.getEelDescriptor(Path.of("/tmp")))
    // The custom root is the bare short-id root, with nothing after it.
    assertEquals(listOf("/docker-0123456789ab"), provider.getCustomRoots(descriptor))
    assertSame(DockerMountProvider, provider.getMountProvider(descriptor))
  }

  @Test
  fun `opening a container path starts it and gives its machine`() = runBlocking {
    // The container is stopped before tryInitialize, so the call has to start it again, as the
    // inspect check below confirms.
    val id = docker("run", "-d", "img").also { docker("stop", it) }
    assertEquals(ShortedContainerId(id), (provider.tryInitialize(path(id) + "/workspace") as DockerEelMachine).containerId)
    assertContains(docker("inspect", id), "\"Running\": true")
    // A path outside the prefix gives no machine rather than an error.
    assertNull(provider.tryInitialize("/tmp"))
  }

  @Test
  fun `the resolver gives one machine per container`() = runBlocking {
    val host = daemon()
    val id = docker("-H", host, "run", "-d", "img")
    val server = server(host)
    // createEelDescriptor's result must equal a descriptor built from the full id.
    val container = getContainerById(server, ShortedContainerId(id))!!
    val descriptor = container.createEelDescriptor(server)
    assertEquals(DockerEelDescriptor(id), descriptor)
    val machine = resolver.resolveEelMachine(descriptor)!!
    // The resolved machine must hold the very container object found above, not a fresh lookup.
    assertSame(container, machine.container)
    // Resolving again, by descriptor or by the internal name "Docker-" plus the short id, must
    // give the same machine instance.
    assertSame(machine, resolver.resolveEelMachine(DockerEelDescriptor(id)))
    assertSame(machine, resolver.resolveEelMachineByInternalName("Docker-" + id.take(12)))
    assertTrue(machine.ownsPath(Path.of(path(id) + "/a")))
    assertFalse(machine.ownsPath(Path.of("/tmp")))
  }

  @Test
  fun `a container is found on whichever server has it`() = runBlocking {
    // Two separate daemons; the searched container exists only on b.
    val (a, b) = List(2) { daemon() }
    docker("-H", a, "run", "-d", "img")
    val id = ShortedContainerId(docker("-H", b, "run", "-d", "img"))
    val servers = setOf(server(a), server(b))
    assertEquals(b, findContainerInAnyServer(id, servers)?.first?.name)
    assertNull(findContainerInAnyServer(missing, servers))
    // When every server fails, the search fails with an IOException.
    assertFailsWith<IOException> { findContainerInAnyServer(id, setOf(server(daemon()), server(daemon()))) }
    // One server answering that it has no such container is enough for null, even though the other
    // one fails.
    assertNull(findContainerInAnyServer(missing, setOf(server(a), server(daemon()))))
  }

  @Test
  fun `the machine keeps what it found and what it did not`() = runBlocking {
    val host = daemon()
    // Registered, since the machines below are built from an id alone and must find this server
    // among the IDE's servers.
    val server = server(host).also { RemoteServersManager.addServer(it) }
    // The server is down: a failed scan, then no server is asked for 3 s.
    val down = DockerEelMachine(missing, null, server)
    // Only the first failure carries the scan's error as its cause; the repeat inside the 3 s
    // window carries none.
    assertNotNull(assertFailsWith<EelUnavailableException> { down.resolveServerAndContainer() }.cause)
    assertNull(assertFailsWith<EelUnavailableException> { down.resolveServerAndContainer() }.cause)

    val id = docker("-H", host, "run", "-d", "img").also { docker("-H", host, "stop", it) }
    val machine = DockerEelMachine(ShortedContainerId(id))
    val stopped = machine.resolveServerAndContainer().second
    // A stopped container is found once and cached: the second call gives the same object.
    assertSame(stopped, machine.resolveServerAndContainer().second)
    docker("-H", host, "start", id)
    // After the start, the running check must not settle for the cached info that shows the
    // container stopped.
    assertTrue(machine.getRunningServerAndContainer().second.info!!.isRunning)

    val notFound = DockerEelMachine(missing)
    val exception = assertFailsWith<EelUnavailableException> { notFound.resolveServerAndContainer() }
    // A not-found result is kept as the very same exception until invalidateContainer, after which
    // a new search throws a new one.
    assertSame(exception, assertFailsWith<EelUnavailableException> { notFound.resolveServerAndContainer() })
    notFound.invalidateContainer()
    assertNotSame(exception, assertFailsWith<EelUnavailableException> { notFound.resolveServerAndContainer() })
  }

  @Test
  fun `the machine gives the container's Eel API`() = runBlocking {
    val descriptor = DockerEelDescriptor(docker("run", "-d", "img"))
    val machine = resolver.resolveEelMachine(descriptor)!!
    val api = machine.toEelApi(descriptor)
    assertEquals(descriptor, api.descriptor)
    // The API must be an IjentApi whose process is running.
    assertTrue((api as IjentApi).isRunning)
    // A descriptor for a container that doesn't exist is an IllegalStateException.
    assertFailsWith<IllegalStateException> { machine.toEelApi(DockerEelDescriptor(missing.toString())) }
    // A second call reuses the API while its process lives.
    assertSame(api, machine.toEelApi(descriptor))
  }

  @Test
  fun `a path under a bind mount maps to its source`() = runBlocking {
    // /data gets a volume and a read-only bind from /srv/a, and /data/sub gets a bind from /srv/b.
    val id = docker("run", "-d", "--mount", "type=volume,source=v,target=/data", "--mount", "type=bind,source=/srv/a,target=/data,readonly",
                    "--mount", "type=bind,source=/srv/b,target=/data/sub", "img")
    // Makes the container known to the plug-in before its mounts are asked for.
    provider.tryInitialize(path(id))
    val descriptor = DockerEelDescriptor(id)
    val root = DockerMountProvider.getMountRoot(EelPath.parse("/data/sub/x", descriptor))
    // The volume at the same target gives no root. The expected root is the read-only bind, with
    // its source as a local path.
    assertEquals(DockerMountRoot(EelPath.parse("/data", descriptor), EelPath.parse("/srv/a", LocalEelDescriptor), true), root)
    // A path under no mount gives null.
    assertNull(DockerMountProvider.getMountRoot(EelPath.parse("/other", descriptor)))
  }

  @Test
  fun `opening a project in a devcontainer forwards its ports`() = runBlocking {
    // Each ServerSocket(0) takes a free port from the OS and is closed at once, so the port is
    // free again for forwarding.
    val ports = List(2) { ServerSocket(0).use { it.localPort } }
    // forwardPorts keys are the port numbers as strings, and the values are names.
    File("target/host-config.json").writeText("""{"forwardPorts": {"${ports[0]}": "web", "${ports[1]}": "db"}}""")
    // Starts a container, copies the host config into it unless config is false, and gives the
    // container's root path.
    fun container(vararg options: String, config: Boolean = true) = path(docker("run", "-d", *options, "img").also {
      if (config) docker("cp", "target/host-config.json", "$it:/.jbdevcontainer/config/JetBrains/host-config.json")
    })
    // A port counts as forwarded when a loopback connection to it succeeds.
    fun listening() = ports.map { runCatching { Socket(InetAddress.getLoopbackAddress(), it).close() }.isSuccess }
    val stdout = System.out
    // Standard output is captured because notifications print there; it is restored in the finally
    // block.
    val output = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
    val scope = CoroutineScope(SupervisorJob())
    try {
      Project.open(container(), scope)
      // Neither an unlabelled container nor a labelled one without the config file may forward;
      // the second must report the failed read.
      Project.open(container("--label", "devcontainer.local_folder=/w", config = false), scope)
      assertEquals(listOf(false, false), listening())
      assertContains(output.toString(), "Failed to read the devcontainer configuration")
      // Only a labelled container that has the config forwards both ports.
      Project.open(container("--label", "devcontainer.local_folder=/w"), scope)
      assertEquals(listOf(true, true), listening())
    }
    finally {
      System.setOut(stdout)
      // Cancelling the scope ends the project scopes that are its children, and with them the
      // tunnels.
      scope.cancel()
    }
  }

  @Test
  fun `the docker executable is found`() = runBlocking {
    val paths = DockerBinaryPathsProvider.getInstanceAsync()
    // The local path must be the stubs/bin/docker executable.
    assertTrue(paths.getLocalDockerPath().endsWith("stubs/bin/docker"))
    // An empty daemon address counts as local, so autodetection gives the local path.
    assertEquals(paths.getLocalDockerPath(), paths.getDockerPathWithAutodetection(DockerCloudConfiguration()))
    // A configuration with a daemon address gets computeDockerPath's result instead.
    assertEquals(DockerBinaryPathsProvider.computeDockerPath(), paths.getDockerPathWithAutodetection(DockerCloudConfiguration(daemon())))
  }
}
