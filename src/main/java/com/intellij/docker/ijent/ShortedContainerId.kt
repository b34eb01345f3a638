package com.intellij.docker.ijent

/**
 * The first 12 characters of a container id, which is how the container is named in paths.
 */
class ShortedContainerId(containerId: String) {
  private val value = containerId.take(12)

  override fun equals(other: Any?): Boolean = other is ShortedContainerId && value == other.value

  override fun hashCode(): Int = value.hashCode()

  override fun toString(): String = value
}
