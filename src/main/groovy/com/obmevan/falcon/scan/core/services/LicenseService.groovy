/*
 * Asks the GraphQL server for the license and returns true only when its status is exactly
 * "Active" and its config lists the scan module key.
 */
package com.obmevan.falcon.scan.core.services

import com.obmevan.falcon.scan.core.client.GraphQL
import com.obmevan.falcon.scan.core.dto.ScanContext
import com.obmevan.falcon.scan.core.util.Constants
import groovy.json.JsonSlurper

class LicenseService {
    static def isLicenseValid(ScanContext scanContext) {
        String json = """
            { 
                "operationName":"license", 
                "query":"query license{  license {  status config }  }"
            }
        """
        def license = GraphQL.executeRequest(json, scanContext)
        license = license.data.license
        // The config arrives as a JSON string, so it is parsed before its modules list can be
        // searched.
        def config = new JsonSlurper().parseText(license.config)
        if(license.status != "Active" || !config.modules.contains(Constants.FALCON_SCAN_MODULE_KEY)) return false

        return true
    }
}
