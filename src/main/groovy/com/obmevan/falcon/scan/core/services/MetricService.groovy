/*
 * Turns the per-file metrics of a scan, a list of maps from metric key to value, into one map for
 * the whole scan: numbers are summed for each key, other values are kept as given.
 */
package com.obmevan.falcon.scan.core.services

class MetricService {

    static def aggregateMetrics(issueMetrics) {
        def aggregated = [:]
        issueMetrics.each { fileMetrics ->
            fileMetrics.each { key, value ->
                def total = aggregated[key]
                aggregated[key] = (value instanceof Number && total instanceof Number) ? total + value : value
            }
        }
        return aggregated
    }
}
