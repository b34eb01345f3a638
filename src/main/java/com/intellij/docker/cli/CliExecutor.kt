package com.intellij.docker.cli

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Runs one executable with arguments.
 */
class CliExecutor(private val exePath: String) {
  fun start(vararg args: String): Process = ProcessBuilder(exePath, *args).start()

  /**
   * Gives the standard output; a non-zero exit is an [IOException] with the error text.
   */
  suspend fun execute(vararg args: String): ByteArray = withContext(Dispatchers.IO) {
    val process = start(*args)
    process.outputStream.close()
    val output = process.inputStream.readBytes()
    val error = process.errorStream.readBytes()
    if (process.waitFor() != 0) throw IOException(String(error).trim())
    output
  }
}
