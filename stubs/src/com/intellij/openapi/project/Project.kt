// Stand-in for the IDE platform's project: opened at a base path, it runs the registered project
// activities; its services live in a child scope of the one it is opened in.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

class Project private constructor(val basePath: String, scope: CoroutineScope) :
  ComponentManagerEx(CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job))) {
  companion object {
    suspend fun open(basePath: String, scope: CoroutineScope): Project =
      Project(basePath, scope).also { project -> ProjectActivity.EP_NAME.extensionList.forEach { it.execute(project) } }
  }
}
