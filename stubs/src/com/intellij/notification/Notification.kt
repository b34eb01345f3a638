// Stand-in for the IDE platform's notifications: a notification is printed.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(private val groupId: String, private val content: String, private val type: NotificationType) {
  fun notify(project: Project?) = println("[$groupId $type] $content")
}
