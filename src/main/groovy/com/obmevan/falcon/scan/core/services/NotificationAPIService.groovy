/*
 * Sends a notification to the server through the createNotification GraphQL mutation, tagged with
 * a module key, an event id and an identifier. Any exception is logged and swallowed, so callers
 * get null on failure instead of an error.
 */
package com.obmevan.falcon.scan.core.services

import com.obmevan.falcon.scan.core.client.GraphQL
import com.obmevan.falcon.scan.core.dto.Notification
import com.obmevan.falcon.scan.core.dto.ScanContext
import groovy.json.JsonGenerator
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class NotificationAPIService {

    private final static transient Logger log = LoggerFactory.getLogger(NotificationAPIService.class)

    static def createNotification(Notification notification, String moduleKey, String eventId, String identifier, ScanContext scanContext) {
        try {
            // Null fields of the notification are left out of the request JSON rather than sent as
            // null.
            def generator = new JsonGenerator.Options()
                    .excludeNulls()
                    .build()

            String json = """
            {
                "operationName":"createNotification",
                "variables":
                    {
                         "moduleKey": "${moduleKey}",
                         "eventId": "${eventId}",
                         "identifier": "${identifier}",
                         "request": ${generator.toJson(notification)}
                    },
                "query":"mutation createNotification(\$moduleKey: String!, \$eventId: String!, \$identifier: String!, \$request: UpdateNotificationInput!) {  createNotification(moduleKey: \$moduleKey, eventId: \$eventId, identifier: \$identifier, request: \$request)   }"
            }
        """
            return GraphQL.executeRequest(json, scanContext)

        } catch(Exception e) {
            log.error("Error sending notification", e)
        }
    }
}
