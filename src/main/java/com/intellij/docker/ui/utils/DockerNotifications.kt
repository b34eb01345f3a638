/*
 * Shows content as a notification in the Docker group, tied to no project.
 */
package com.intellij.docker.ui.utils

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType

fun dockerNotification(content: String, type: NotificationType = NotificationType.INFORMATION) {
  Notification("Docker", content, type).notify(null)
}
