package com.intellij.docker.ijent.mrfs

object EelDockerMrfsBackend {
  /**
   * A container's root is this prefix followed by its short id.
   */
  const val DOCKER_PATH_PREFIX: String = "/docker-"

  fun extractIdFromPath(path: String): String? =
    path.substringAfterPrefix(DOCKER_PATH_PREFIX)?.substringBefore('/')?.ifEmpty { null }

  fun String.substringAfterPrefix(prefix: String): String? = if (startsWith(prefix)) substring(prefix.length) else null
}
