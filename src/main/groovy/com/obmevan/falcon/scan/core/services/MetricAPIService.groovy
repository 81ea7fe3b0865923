/*
 * Wraps the GraphQL calls for metrics: reading a metric profile's active metrics in pages of 100,
 * and publishing per-scan and aggregate metric records. The public two-argument getMetrics hands a
 * fresh list to its four-argument overload. That overload calls paginateMetrics and calls itself
 * with a larger offset until the server's reported total is reached. The publish methods turn
 * their input into JSON and embed it as the mutation's request variable.
 */
package com.obmevan.falcon.scan.core.services

import com.obmevan.falcon.scan.core.client.GraphQL
import com.obmevan.falcon.scan.core.dto.ScanContext
import groovy.json.JsonOutput

class MetricAPIService {

    static def getMetrics(ScanContext scanContext, String metricProfileId) {
        def metrics = []
        // The overload returns null, so the results are read from the list passed in, which each
        // page is appended to.
        getMetrics(scanContext, metrics, 0, metricProfileId)

        return metrics
    }

    // Fetches pages of 100 metrics until the reported total is reached
    static def getMetrics(ScanContext scanContext, List metrics, int offset, String metricProfileId) {
        def metricsPage = paginateMetrics(offset, metricProfileId, scanContext)
        metrics.addAll(metricsPage.data)
        // The step must match the limit of 100 in paginateMetrics, or rows are skipped or
        // repeated. Example: a total of 250 fetches offsets 0, 100 and 200; after the third page
        // the offset is 300, not below 250, so the calls stop. A total of 0 still costs one
        // request.
        offset = offset + 100
        if(offset < metricsPage.total) {
            return getMetrics(scanContext, metrics, offset, metricProfileId)
        }

        return null
    }

    static def paginateMetrics(offset, String metricProfileId, ScanContext scanContext) {
        // The offset and profile id are written into the JSON text directly rather than passed as
        // separate values.
        String json = """
            { 
                "operationName":"metricProfileMetrics", 
                "variables":
                    {
                        "metricProfileId": "${metricProfileId}",
                        "paginate": {
                            "orderBy": "metricId",
                            "dir": "asc",
                            "limit": 100,
                            "offset": ${offset}
                        },
                        "filters": [{
                            "key": "isActive",
                            "value": true
                        }]
                    },
                "query":"query metricProfileMetrics(\$metricProfileId: String!, \$paginate: Paginate, \$filters: [Filter]) {  metricProfileMetrics(metricProfileId: \$metricProfileId, paginate: \$paginate, filters: \$filters) {  data { id metric { id name metricDef metricLanguage dataType componentType }  } total page  }  }"
            }
        """
        // Returns the metricProfileMetrics object, whose data list and total drive the paging in
        // getMetrics.
        def jsonResp = GraphQL.executeRequest(json, scanContext)
        return jsonResp.data.metricProfileMetrics
    }

    static def publishScanMetrics(metrics, ScanContext scanContext) {
        String json = """
            { 
                "operationName":"publishScanMetrics", 
                "variables":
                    {
                        "request": ${JsonOutput.toJson(metrics)}
                    },
                "query":"mutation publishScanMetrics(\$request: [CreateScanMetricInput!]!) {  publishScanMetrics(request: \$request)   }"
            }
        """
        // The response is coerced to a String here, unlike publishScanAggMetrics, which returns it
        // as received.
        String resp = GraphQL.executeRequest(json, scanContext)
        return resp
    }

    static def publishScanAggMetrics(aggMetrics, ScanContext scanContext) {
        String json = """
            { 
                "operationName":"publishScanAggMetrics", 
                "variables":
                    {
                        "request": ${JsonOutput.toJson(aggMetrics)}
                    },
                "query":"mutation publishScanAggMetrics(\$request: [CreateScanMetricAggregateInput!]!) {  publishScanAggMetrics(request: \$request)   }"
            }
        """
        return GraphQL.executeRequest(json, scanContext)
    }
}
