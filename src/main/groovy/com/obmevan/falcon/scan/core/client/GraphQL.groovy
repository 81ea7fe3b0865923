/*
 * Sends GraphQL POST requests to the scan context's service URL and returns the parsed JSON reply.
 * executeRequest first gets a bearer token through exchangeJWT when the context has none.
 * exchangeJWT posts the security token in a login mutation and stores the returned token in
 * scanContext.jwtToken, so later calls reuse it. Both paths pass the raw body through
 * validateResponse, which logs and throws when the JSON carries an errors or error field. Each
 * request opens and closes its own default HTTP client.
 */
package com.obmevan.falcon.scan.core.client

import com.obmevan.falcon.scan.core.dto.ScanContext

import groovy.json.JsonSlurper

import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse
import org.apache.hc.client5.http.impl.classic.HttpClients
import org.apache.hc.core5.http.io.entity.EntityUtils
import org.apache.hc.core5.http.io.entity.StringEntity

class GraphQL {

    /**
     * Returns the token and also caches it on the context, so executeRequest skips the login while
     * jwtToken stays set.
     */
    static def exchangeJWT(ScanContext scanContext){
        HttpPost httpPost = new HttpPost(scanContext.serviceURL)
        String graphQLRequest = """
            {
                "operationName": "AUTHLOGIN",
                "variables": {
                    "request": {
                        "code": "$scanContext.securityToken",
                        "authType": "Token Auth",
                        "redirectURI": ""
                    }
                },
                "query": "mutation AUTHLOGIN(\$request: AuthInput!) {  federatedLogin(request: \$request) {   token    errorCode    message  }}"
            }
        """
        StringEntity entity = new StringEntity(graphQLRequest)
        httpPost.setEntity(entity)
        httpPost.setHeader("content-type", "application/json")
        try (CloseableHttpClient client = HttpClients.createDefault()
             CloseableHttpResponse response = client.execute(httpPost)) {
            def resp = EntityUtils.toString(response.getEntity())
            // validate the response
            resp = validateResponse(resp, scanContext)
            def token = resp.data.federatedLogin.token
            scanContext.jwtToken = token
            return token
        }
    }

    static def executeRequest(String graphQLRequest, ScanContext scanContext){
        // By Groovy truth, a null or empty jwtToken triggers the exchange, which sets the token on
        // the context before the authorization header below reads it.
        if(!scanContext.jwtToken) this.exchangeJWT(scanContext)
        HttpPost httpPost = new HttpPost(scanContext.serviceURL)
        StringEntity entity = new StringEntity(graphQLRequest)
        httpPost.setEntity(entity)
        httpPost.setHeader("content-type", "application/json")
        httpPost.addHeader("Auth-Provider", "custom-auth")
        httpPost.addHeader("authorization", "Bearer " + scanContext.jwtToken)
        // Context headers go on after the auth headers; addHeader appends, so a repeated name
        // yields a second header instead of replacing one.
        if(scanContext.headers){
            scanContext.headers.each { key, val ->
                httpPost.addHeader(key, val)
            }
        }
        // Try-with-resources closes the response and then the client once the body has been read.
        try (CloseableHttpClient client = HttpClients.createDefault()
             CloseableHttpResponse response = client.execute(httpPost)) {
            def resp = EntityUtils.toString(response.getEntity())
            // validate the response
            return validateResponse(resp, scanContext)
        }
    }

    static def validateResponse(String resp, ScanContext scanContext){
        def jsonResp = new JsonSlurper().parseText(resp)
        // A non-empty value under either key counts as failure, while an empty errors list passes.
        if(jsonResp.errors || jsonResp.error){
            scanContext.logger.log("Error invoking api " + resp, "ERROR")
            throw new Exception("Error invoking api " + resp)
        } else {
            return jsonResp
        }
    }
}
