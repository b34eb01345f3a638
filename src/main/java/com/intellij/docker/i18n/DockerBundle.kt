/*
 * Formats localized text: the pattern under key in messages.DockerBundle, its {0}-style
 * placeholders filled from params.
 */
package com.intellij.docker.i18n

import java.text.MessageFormat
import java.util.ResourceBundle

object DockerBundle {
  private val bundle = ResourceBundle.getBundle("messages.DockerBundle")

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
