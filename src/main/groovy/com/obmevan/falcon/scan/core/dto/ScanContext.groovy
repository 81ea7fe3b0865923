/*
 * Holds the service address, credentials, logger, project, organization, branch and pull-request
 * details for a scan, plus open maps for extra parameters. config starts as an empty HashMap so
 * entries can be put straight away, while headers stays null until a caller assigns it.
 */
package com.obmevan.falcon.scan.core.dto

import com.obmevan.analyzer.core.utils.Logger

/**
 * DTO with a description of the context for which the scanning is being performed.
 * Additional context data can be set as extra params with the help of {@link ScanContext#config} and
 * {@link ScanContext#headers}.
 */
class ScanContext {
    /** Service URL address. */
    String serviceURL
    /** Security token for authentication with the service. */
    String securityToken
    /** JWT token. */
    String jwtToken
    /** Key of the plugin module. */
    String moduleKey
    /** Logger instance. */
    Logger logger
    /** Scanner options. */
    Map config = new HashMap()
    /** Collection of http request headers. */
    Map headers
    /** Project key. */
    String projectKey
    /** Project name. */
    String projectName
    /** Organization id. */
    String orgId
    /** Branch name. */
    String branchName
    /** Pull request. */
    String pullRequest

    /**
     * Each call returns a new, separate ScanContextBuilder.
     */
    static ScanContextBuilder builder() {
        new ScanContextBuilder()
    }
}
