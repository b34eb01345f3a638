package com.intellij.docker.utils

import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.cli.CliExecutor
import java.io.File

/**
 * Asks a shell where [name] is, a login shell when [loginShell] is set so that its profile's PATH counts too;
 * falls back to [tryToFindInPath].
 */
suspend fun tryFindExePath(name: String, loginShell: Boolean, executorFactory: (String) -> CliExecutor): String {
  val found = safeCatching {
    String(executorFactory("/bin/sh").execute(if (loginShell) "-lc" else "-c", "command -v \"$1\"", "sh", name)).trim()
  }
  return found.getOrNull()?.takeIf { it.isNotEmpty() } ?: tryToFindInPath(name)
}

/**
 * The first executable [name] on PATH, or the name itself when there is none.
 */
fun tryToFindInPath(name: String): String =
  System.getenv("PATH").orEmpty().split(File.pathSeparator)
    .map { File(it, name) }
    .firstOrNull { it.canExecute() }?.path ?: name
