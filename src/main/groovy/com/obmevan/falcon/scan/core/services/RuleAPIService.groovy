/*
 * Reads rule configuration from a GraphQL backend: global settings by key, the active rule and
 * metric profile for an organization and language, and the active rules of a rule profile. Each
 * method writes a GraphQL request body as a JSON string, passes it with the ScanContext to
 * GraphQL.executeRequest, and returns the named field under data. getActiveRules starts with an
 * empty list, and getRules fills it in place, one 100-rule page per paginateRules call, recursing
 * until the reported total is covered.
 */
package com.obmevan.falcon.scan.core.services

import com.obmevan.falcon.scan.core.client.GraphQL
import com.obmevan.falcon.scan.core.dto.ScanContext

class RuleAPIService{
    
    /**
     * Delegates to getRuleSetting, so both methods return the same globalSettingByKey result.
     */
    static def getGlobalSettingByKey(String key, ScanContext scanContext){
       return getRuleSetting(key, scanContext) 
    }

    //gets a global setting by its key
    static def getRuleSetting(String key, ScanContext scanContext){
        // Triple single quotes make a plain string, not a GString, so $key stays literal as the
        // GraphQL variable reference while the key value is concatenated into the variables
        // object.
        String json = '''
            { 
                "operationName":"globalSettingByKey", 
                "variables":
                    {
                        "key": "'''+key+'''"
                    },
                "query":"query globalSettingByKey($key: String!) {  globalSettingByKey(key: $key) { id key value }  }"
            }
        '''
        
        def jsonResp = GraphQL.executeRequest(json, scanContext)
        // Returns the globalSettingByKey node with its id, key and value fields.
        return jsonResp.data.globalSettingByKey
       
    }

    //gets a active profile for the specified language 
    static def getActiveProfile(String languageId, ScanContext scanContext ){
    
        // orgId comes from the scan context, so the lookup is scoped to the organization of the
        // current scan.
        String json = '''
            { 
                "operationName":"getActiveProfile", 
                "variables":
                    {
                        "orgId": "'''+scanContext.orgId+'''",
                        "languageId": "'''+languageId+'''"
                    },
                "query":"query getActiveProfile($orgId: String!, $languageId: String!) {  getActiveProfile(orgId: $orgId, languageId: $languageId) { id ruleProfileId metricProfileId }  }"
            }
        '''
        def jsonResp = GraphQL.executeRequest(json, scanContext)
        // The returned node carries ruleProfileId and metricProfileId, the fields
        // createScanProfile reads from its activeProfiles argument.
        return jsonResp.data.getActiveProfile
    }

    static def  getActiveRules(ScanContext scanContext, String ruleProfileId, String language){
    
        // getRules appends into this list and its return value is ignored, so the list is the only
        // result.
        def rules = []
        getRules(scanContext, ruleProfileId, rules, 0, language)
        return rules
    }

    //collects the rules page by page (100 per page) until the total is reached
    static def getRules(ScanContext scanContext, String ruleProfileId, List rules, int offset, String language){
    
        def rulesPage = paginateRules(scanContext, ruleProfileId, offset, language )
        rules.addAll(rulesPage.data)
        // With a total of 250, pages are fetched at offsets 0, 100 and 200, and then 300 is not
        // below 250, so recursion stops; a total of 0 still costs one request.
        offset = offset+100
        if(offset<rulesPage.total)
            return getRules(scanContext, ruleProfileId, rules, offset, language)
             
    }

    /**
     * offset is concatenated unquoted, so it lands in the JSON as a number.
     */
    static def paginateRules(ScanContext scanContext, String ruleProfileId, def offset, String language){
    
        // Only rules with isActive true are requested, ordered by id ascending so successive
        // offsets walk one fixed sequence; if config.queryColumns is set, its text is appended
        // inside the rule selection, e.g. "description" adds that field after tags.
        String qry = '''
            { 
                "operationName":"ruleProfileRules", 
                "variables":
                    {
                        "ruleProfileId": "'''+ruleProfileId+'''",
                        "paginate": {
                            "orderBy": "id",
                            "dir": "asc",
                            "limit": 100,
                            "offset": '''+offset+'''
                        },
                        "filters": [{
                            "key": "isActive",
                            "value": true
                        }]
                    },
                "query":"query ruleProfileRules($ruleProfileId: String!, $paginate: Paginate, $filters: [Filter]) {  ruleProfileRules(ruleProfileId: $ruleProfileId, paginate: $paginate, filters: $filters) {  data {  rule { id name severity category ruleDef tags '''+(scanContext.config?.queryColumns?scanContext.config.queryColumns:'')+''' }  } total page  }  }"
            }
        '''
        
        def resp = GraphQL.executeRequest(qry, scanContext)
        // Returns ruleProfileRules, whose data list wraps each rule and whose total drives paging
        // in getRules.
        return resp.data.ruleProfileRules
    }


}
