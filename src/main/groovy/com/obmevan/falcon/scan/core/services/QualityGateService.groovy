/*
 * Checks a scan's issue metrics against the organisation's active quality-gate checkpoint and
 * records the outcome on the scan. publishQualityGateStatus runs the steps in order: aggregate the
 * metrics, fetch the active checkpoint's conditions, then compare each condition to build a list
 * of violation messages. updateScan then derives PASSED or FAILED from that list, logs it, stores
 * it in the scan config and sends it to the server. The list of messages returned is the same one
 * sent as checkpointViolations.
 */
package com.obmevan.falcon.scan.core.services

import com.obmevan.falcon.scan.core.client.GraphQL
import com.obmevan.falcon.scan.core.dto.ScanContext
import groovy.json.JsonOutput

class QualityGateService {

    static def publishQualityGateStatus(ScanContext scanContext, Object issueMetrics) {
        def aggregatedMetrics = MetricService.aggregateMetrics(issueMetrics)
        def checkpoint = getActiveCheckpoint(scanContext)
        def checkpointConditions = checkpoint.checkpointConditions
        def checkpointStatus = getCheckpointStatus(checkpointConditions, aggregatedMetrics)
        updateScan(scanContext, checkpointStatus)

        return checkpointStatus
    }

    // Collects a message for every checkpoint condition the aggregated metrics violate
    static def getCheckpointStatus(checkpointConditions, aggregatedMetrics) {
        def checkpointStatus = []
        checkpointConditions.each { element ->
            def metricValue = aggregatedMetrics[element.metric.key]
            def dataType = element.metric.dataType

            switch (dataType) {
                case "NUMBER":
                    // Both sides are parsed as Float, so a metric of "3" and a condition of "3.0"
                    // compare equal. Example: LT with value 5 and a metric of 7 adds "7 - name,
                    // which is greater than configured value of 5". A metric of exactly 5 also
                    // adds a message, because LT is strict.
                    def numMetricValue = Float.valueOf(metricValue)
                    def numConditionValue = Float.valueOf(element.value)

                    if(element.operator == "LT") {
                        if(!(numMetricValue < numConditionValue)) {
                            checkpointStatus.add("${metricValue} - ${element.metric.name}, which is greater than configured value of ${element.value}")
                        }
                    } else if(element.operator == "GT") {
                        if(!(numMetricValue > numConditionValue)) {
                            checkpointStatus.add("${metricValue} - ${element.metric.name}, which is less than configured value of ${element.value}")
                        }
                    } else if (element.operator == "EQ") {
                        if(numMetricValue != numConditionValue) {
                            checkpointStatus.add("${metricValue} - ${element.metric.name} is not equal to configured value of ${element.value}")
                        }
                    }
                    break

                // STRING conditions compare the raw aggregated value to the configured value, with
                // no number parsing.
                case "STRING":
                    if(aggregatedMetrics[element.metric.key] != element.value) {
                        checkpointStatus.add("${element.metric.name} is not equal to configured ${element.value}")
                    }
                    break

                // BOOLEAN conditions, and any other data type or NUMBER operator, add no message,
                // so they never fail the gate.
                case "BOOLEAN":
                    break
            }
        }
        return checkpointStatus
    }

    static def getActiveCheckpoint(ScanContext scanContext) {
        String json = """
            { 
                "operationName":"getActiveCheckpoint", 
                "variables":
                    {
                        "orgId": "${scanContext.orgId}"
                    },
                "query":"query getActiveCheckpoint(\$orgId: String!) {  getActiveCheckpoint(orgId: \$orgId) { id checkpointConditions { metric { key dataType name } operator value } }  }"
            }
        """
        def jsonResp = GraphQL.executeRequest(json, scanContext)
        return jsonResp.data.getActiveCheckpoint
    }

    static def updateScan(ScanContext scanContext, checkpointStatus) {
        // An empty violation list means PASSED; any message at all means FAILED.
        String status = checkpointStatus.isEmpty() ? "PASSED" : "FAILED"

        if(status == "PASSED") {
            scanContext.logger.log("QUALITY GATE STATUS:: " + status, "INFO")
        } else {
            scanContext.logger.log("QUALITY GATE STATUS:: " + status, "ERROR")
        }

        // The status is written into the shared scan config as well as sent to the server.
        scanContext.config.checkpointStatus = status

        String json = """
            {
                "operationName":"updateScan",
                "variables":
                    {
                         "id": "${scanContext.config.scanId}",
                         "input": {
                            "checkpointStatus": "${status}",
                            "checkpointViolations": ${JsonOutput.toJson(checkpointStatus)}
                         }
                    },
                "query":"mutation updateScan(\$id: String!, \$input: UpdateScanInput!) {  updateScan(id: \$id, input: \$input) { id }   }"
            }
        """
        return GraphQL.executeRequest(json, scanContext)
    }

}
