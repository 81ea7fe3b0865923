/*
 * Builds a ScanContext with one chaining setter per property and build(). A context built without
 * config keeps ScanContext's own empty map, so entries can still be put into it.
 */
package com.obmevan.falcon.scan.core.dto

import groovy.transform.builder.Builder
import groovy.transform.builder.ExternalStrategy

@Builder(builderStrategy = ExternalStrategy, forClass = ScanContext, excludes = 'config', buildMethodName = 'buildContext')
class ScanContextBuilder {
    private Map config

    ScanContextBuilder config(Map config) {
        this.config = config
        return this
    }

    ScanContext build() {
        ScanContext scanContext = buildContext()
        if (config != null) scanContext.config = config
        return scanContext
    }
}
