/*
 * Resolves the docker executable path as an application service and wraps each lookup in a
 * suspending lazy value, so the search is shared rather than repeated. The local path's lazy value
 * is created by init, which getInstanceAsync calls before returning the service, and
 * getLocalDockerPath fails if init has not run. For a configuration without local connection
 * config, the path comes from autodetection and is cached in that configuration's user data.
 */
package com.intellij.docker

import com.intellij.docker.cli.CliExecutor
import com.intellij.docker.utils.tryFindExePath
import com.intellij.docker.utils.tryToFindInPath
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.getOrCreateUserData
import com.intellij.platform.ijent.currentCoroutineDispatchingContext
import com.intellij.util.SuspendingLazy
import com.intellij.util.suspendingLazy
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

@Service
@ApiStatus.Experimental
class DockerBinaryPathsProvider private constructor(private val coroutineScope: CoroutineScope) {


    /**
     * Null until init runs; it is assigned only under the instance lock, so concurrent init calls
     * create a single lazy value.
     */
    private var dockerPath: SuspendingLazy<String>? = null

    suspend fun init() {
        // The dispatching context is read before entering synchronized, because a suspending call
        // cannot be made inside that block.
        val context = currentCoroutineDispatchingContext()
        return synchronized(this) {
            if (dockerPath == null) {
                dockerPath = suspendingLazy(coroutineScope, context) {
                    tryFindExePath("docker", false, ::CliExecutor)
                }
            }
        }
    }

    /** Returns path to the local docker executable. */
    suspend fun getLocalDockerPath(): String {
        // Throws IllegalStateException if init has not run, for example when the service was
        // obtained without getInstanceAsync.
        return checkNotNull(dockerPath) { "Docker path not initialized" }.getValue()
    }

    suspend fun getDockerPathWithAutodetection(configuration: DockerCloudConfiguration): String {
        return if (DockerCloudConfiguration.hasLocalConnectionConfig(configuration)) {
            getLocalDockerPath()
        }
        else {
          // Each configuration's cache holds its own lazy value, so autodetection runs once per
          // cache rather than sharing the local path.
          configuration.cache
            .getOrCreateUserData(DOCKER_PATH_KEY) {
              suspendingLazy(coroutineScope, currentCoroutineDispatchingContext()) {
                dockerPathAutodetection(configuration)
              }
            }.getValue()
        }
    }

    companion object {
        private val DOCKER_PATH_KEY = Key<SuspendingLazy<String>>("com.intellij.docker.DockerBinaryPathsProvider.remote.path")

        @JvmStatic
        fun computeDockerPath(): String {
            // On macOS the fixed path is returned without searching PATH.
            return if (SystemInfo.isMac) DEFAULT_DOCKER_EXECUTABLE_ON_MAC_OS_X
            else tryToFindInPath(if (SystemInfo.isWindows) "docker.exe" else "docker")
        }
        private const val DEFAULT_DOCKER_EXECUTABLE_ON_MAC_OS_X = "/usr/local/bin/docker"

      suspend fun getInstanceAsync() : DockerBinaryPathsProvider {
        val service =
          (ApplicationManager.getApplication() as ComponentManagerEx).getServiceAsync(DockerBinaryPathsProvider::class.java)
        // 'init' suspends, so it is called here rather than from the constructor.
        service.init()

        return service
      }
    }
}
