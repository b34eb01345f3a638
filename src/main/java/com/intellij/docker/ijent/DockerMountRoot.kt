/*
 * Holds a container mount's target, its host source and its read-only flag, and turns drive-letter
 * paths into Windows form.
 */
package com.intellij.docker.ijent

import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.EelMountRoot

data class DockerMountRoot(val targetPath: EelPath, val sourcePath: EelPath, val isReadOnly: Boolean) : EelMountRoot

/**
 * For example "c/Users/a" becomes "c:\Users\a".
 */
fun convertToWindowsPath(path: String): String = path[0] + ":" + path.substring(1).replace('/', '\\')
