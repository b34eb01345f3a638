// Stand-in for the IDE platform's project activity, run when a project opens.
package com.intellij.openapi.startup

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project)

  companion object {
    val EP_NAME: ExtensionPointName<ProjectActivity> = ExtensionPointName("com.intellij.postStartupActivity")
  }
}
