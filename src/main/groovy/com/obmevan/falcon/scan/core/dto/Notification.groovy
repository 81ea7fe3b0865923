/*
 * Carries one notification's severity, title, description and free-form settings map as a value
 * object that prints its fields and compares by content.
 */
package com.obmevan.falcon.scan.core.dto

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

/**
 * The default strategy adds a nested builder with one chaining setter per property and a build()
 * method, so unset fields stay null.
 */
@Builder(builderStrategy = DefaultStrategy)
@ToString
@EqualsAndHashCode
class Notification {
    /** Notification severity. */
    NotificationSeverity severity
    /** Notification title. */
    String title
    /** Notification description with any extra information goes here. */
    String description
    /** Notification configuration with any extra settings goes here. */
    Map config
}
