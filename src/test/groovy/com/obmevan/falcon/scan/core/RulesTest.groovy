/*
 * Tests of the rules that need no service: metric aggregation and the quality-gate comparisons.
 */
package com.obmevan.falcon.scan.core

import com.obmevan.falcon.scan.core.services.MetricService
import com.obmevan.falcon.scan.core.services.QualityGateService
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals

class RulesTest {

    @Test
    void aggregateMetricsSumsNumbersAndKeepsOtherValues() {
        def aggregated = MetricService.aggregateMetrics([[lines: 10, rating: "A"], [lines: 5, complexity: 2]])
        assertEquals([lines: 15, rating: "A", complexity: 2], aggregated)
    }

    private static List violations(String dataType, String operator, String value, metricValue) {
        // The metric values are keyed by the condition's metric key "m"; violations are compared
        // as their strings.
        def condition = [metric: [key: "m", dataType: dataType, name: "Metric"], operator: operator, value: value]
        QualityGateService.getCheckpointStatus([condition], [m: metricValue])*.toString()
    }

    @Test
    void checkpointConditionsPassAndFailByOperator() {
        assertEquals([], violations("NUMBER", "LT", "5", 4))
        // LT means the value must be below the configured one: 4 passes, and 5, equal to it, is a
        // violation.
        assertEquals(["5 - Metric, which is greater than configured value of 5"], violations("NUMBER", "LT", "5", 5))
        assertEquals([], violations("NUMBER", "GT", "5", 6))
        // GT works the other way: 6 passes, 5 fails.
        assertEquals(["5 - Metric, which is less than configured value of 5"], violations("NUMBER", "GT", "5", 5))
        // NUMBER values are compared as numbers, so "3.0" equals "3".
        assertEquals([], violations("NUMBER", "EQ", "3.0", "3"))
        assertEquals(["4 - Metric is not equal to configured value of 3"], violations("NUMBER", "EQ", "3", 4))
        assertEquals([], violations("STRING", "EQ", "A", "A"))
        // STRING conditions compare the text itself.
        assertEquals(["Metric is not equal to configured B"], violations("STRING", "EQ", "B", "A"))
        assertEquals([], violations("BOOLEAN", "EQ", "true", false))
    }
}
