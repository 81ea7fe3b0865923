/*
 * Sends scan setup and results to a GraphQL backend and reads scan statistics back. Each method
 * embeds its input in a JSON request string, serializing maps and lists with JsonOutput.toJson,
 * calls GraphQL.executeRequest with the ScanContext, and returns the mutation or query field under
 * data. createScanProfile builds its input from the active profile object that carries
 * ruleProfileId and metricProfileId.
 */
package com.obmevan.falcon.scan.core.services

import com.obmevan.falcon.scan.core.client.GraphQL
import com.obmevan.falcon.scan.core.dto.ScanContext

import groovy.json.JsonOutput

class ScanAPIService{

    //creates a scan profile
    static def createScanProfile(String languageId, String scanId, def activeProfiles, ScanContext scanContext){
    
        def request = [:]
        request.ruleProfileId = activeProfiles.ruleProfileId
        request.scanId = scanId
        request.languageId = languageId
        
        // metricProfileId is added only when truthy, so a null or empty value leaves the key out
        // of the JSON rather than sending null.
        if(activeProfiles.metricProfileId)
            request.metricProfileId = activeProfiles.metricProfileId
        
        // The serialized map is placed directly as the request variable, so its keys must match
        // CreateScanProfileInput.
        String json = '''
            { 
                "operationName":"createScanProfile", 
                "variables":
                    {
                        "request": '''+ JsonOutput.toJson(request) +'''
                    },
                "query":"mutation createScanProfile($request: CreateScanProfileInput!) {  createScanProfile(request: $request)  { id } }"
            }
        '''
        def jsonResp = GraphQL.executeRequest(json, scanContext)
        

        // Returns the created scan profile node, which selects only its id.
        return jsonResp.data.createScanProfile       
    }


    //creates a scan
    static def createScan(Map request, ScanContext scanContext){
    
        
        // The caller's map is serialized unchanged as CreateScanInput, so its keys and values
        // define the whole input.
        String json = '''
            { 
                "operationName":"createScan", 
                "variables":
                    {
                        "input": '''+ JsonOutput.toJson(request) +'''
                    },
                "query":"mutation createScan($input: CreateScanInput!) {  createScan(input: $input)  { id } }"
            }
        '''
        
        def jsonResp = GraphQL.executeRequest(json, scanContext)
        return jsonResp.data.createScan   
    }


    //creates issues
    static def publishIssues(def issues, ScanContext scanContext ){
    
        
        // The issues are serialized as a JSON array to match the list type
        // [ConfigureIssueInput!]!; the mutation selects no subfields.
        String json = '''
            { 
                "operationName":"createIssues", 
                "variables":
                    {
                        "request": '''+ JsonOutput.toJson(issues) +'''
                    },
                "query":"mutation createIssues($request: [ConfigureIssueInput!]!) {  createIssues(request: $request)   }"
            }
        '''
        // Assigning to String converts the whole response to its string form, so callers get that
        // text rather than a data field as the other methods return.
        String resp = GraphQL.executeRequest(json, scanContext)
        return resp
    }


    //gets the stats of a scan 
    static def getScanStatsByAppId(String appId, ScanContext scanContext ){
    
        // Selects the per-application issue counts by severity and by type plus appName.
        String json = '''
            { 
                "operationName":"scanStatsByAppId", 
                  "variables":
                    {
                        "applicationId": "'''+appId+'''"
                    },
                "query":"query scanStatsByAppId($applicationId: String!) {  scanStatsByAppId(applicationId: $applicationId) { totalIssues minorIssues  majorIssues infoIssues blockerIssues criticalIssues appName totalVulnerabilities totalBugs totalCodeSmells totalSecurityHotspots }  }"
            }
        '''
        
        def jsonResp = GraphQL.executeRequest(json, scanContext)
        return jsonResp.data.scanStatsByAppId  
    }

}
