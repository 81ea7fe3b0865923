/*
 * Severity of a Notification, sent to the service by its name.
 */
package com.obmevan.falcon.scan.core.dto

enum NotificationSeverity {
    INFO, WARNING, ERROR
}
