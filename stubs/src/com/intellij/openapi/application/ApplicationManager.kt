// Stand-in for the IDE platform's application: its services live in a scope of their own; it is in
// unit test mode when the system property idea.is.unit.test is true.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerEx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class Application : ComponentManagerEx(CoroutineScope(SupervisorJob() + Dispatchers.Default)) {
  val isUnitTestMode: Boolean
    get() = java.lang.Boolean.getBoolean("idea.is.unit.test")
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}
