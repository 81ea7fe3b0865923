/*
 * Stand-in for the scan service, not the real one: a small GraphQL-over-HTTP server on the JDK's
 * com.sun.net.httpserver and groovy-json, started with a port and a JSON data file. It is no
 * GraphQL engine: it dispatches on operationName, reads variables, computes each answer from its
 * data and from what was sent to it, and returns only the fields that the query text selects.
 * AUTHLOGIN checks the data file's securityToken and hands out a token that every other
 * operation requires as Bearer; the licence always refuses. Anything it can't answer gets errors.
 */
package scanservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class ScanService {

    private static final List SEVERITIES = ['BLOCKER', 'CRITICAL', 'MAJOR', 'MINOR', 'INFO']
    private static final Map TYPE_TOTALS = [BUG: 'totalBugs', VULNERABILITY: 'totalVulnerabilities',
                                            CODE_SMELL: 'totalCodeSmells', SECURITY_HOTSPOT: 'totalSecurityHotspots']

    /** The data file's content: securityToken, globalSettings, activeProfiles, ruleProfiles, metricProfiles, checkpoints. */
    Map data
    /** What was sent to the service, kept in memory. */
    Map store = [scans: [], scanProfiles: [], issues: [], scanMetrics: [], scanAggMetrics: [], notifications: []]
    /** Headers of the last request, and the number of logins. */
    Map lastHeaders
    int logins
    /** Authorization header values of the tokens handed out. */
    private Set bearers = [] as Set
    private int nextId
    private HttpServer server

    static void main(String[] args) {
        ScanService service = start(args[0] as int, new File(args[1]))
        println "Stand-in scan service on http://localhost:${service.port}/graphql"
    }

    static ScanService start(int port, File dataFile) {
        ScanService service = new ScanService(data: new JsonSlurper().parse(dataFile) as Map)
        service.server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        service.server.createContext('/') { HttpExchange exchange -> service.handle(exchange) }
        service.server.start()
        return service
    }

    int getPort() {
        server.address.port
    }

    void stop() {
        server.stop(0)
    }

    private synchronized void handle(HttpExchange exchange) {
        def reply
        try {
            lastHeaders = exchange.requestHeaders.collectEntries { key, values -> [(key.toLowerCase()): values] }
            def request = new JsonSlurper().parse(exchange.requestBody)
            def (String field, Map selection) = rootField(request.query as String)
            def result = answer(request.operationName as String, request.variables ?: [:], lastHeaders.authorization?.first())
            reply = [data: [(field): project(result, selection)]]
        } catch (Exception e) {
            reply = [errors: [[message: e.message]]]
        }
        byte[] body = JsonOutput.toJson(reply).getBytes('UTF-8')
        exchange.responseHeaders.add('content-type', 'application/json')
        exchange.sendResponseHeaders(200, body.length)
        exchange.responseBody.withCloseable { it.write(body) }
    }

    private def answer(String operation, Map vars, String authorization) {
        if (operation == 'AUTHLOGIN') {
            if (vars.request?.code != data.securityToken) throw new Exception('Invalid security token')
            logins++
            String token = UUID.randomUUID().toString()
            bearers << 'Bearer ' + token
            return [token: token, errorCode: null, message: 'Login successful']
        }
        if (!(authorization in bearers)) throw new Exception('Not authenticated')
        switch (operation) {
            case 'license':
                return [status: 'Inactive', config: JsonOutput.toJson([modules: []])]
            case 'globalSettingByKey':
                return data.globalSettings.find { it.key == vars.key }
            case 'getActiveProfile':
                return data.activeProfiles.find { it.orgId == vars.orgId && it.languageId == vars.languageId }
            case 'getActiveCheckpoint':
                return data.checkpoints.find { it.orgId == vars.orgId && it.isActive }
            case 'ruleProfileRules':
                return page(data.ruleProfiles[vars.ruleProfileId], vars)
            case 'metricProfileMetrics':
                return page(data.metricProfiles[vars.metricProfileId], vars)
            case 'createScan':
                return save('scans', vars.input)
            case 'createScanProfile':
                return save('scanProfiles', vars.request)
            case 'createIssues':
            case 'publishScanMetrics':
            case 'publishScanAggMetrics':
                String list = [createIssues: 'issues', publishScanMetrics: 'scanMetrics', publishScanAggMetrics: 'scanAggMetrics'][operation]
                vars.request.each { save(list, it) }
                return vars.request.size()
            case 'createNotification':
                return save('notifications', vars.request + vars.subMap(['moduleKey', 'eventId', 'identifier'])).id
            case 'updateScan':
                Map scan = store.scans.find { it.id == vars.id }
                if (!scan) throw new Exception("Scan not found: ${vars.id}")
                scan.putAll(vars.input)
                return scan
            case 'scanStatsByAppId':
                return stats(vars.applicationId)
        }
        throw new Exception("Unknown operation: ${operation}")
    }

    // A profile's entries whose fields equal every filter, ordered by paginate.orderBy and dir, then cut by offset and limit
    private static Map page(List entries, Map vars) {
        if (entries == null) throw new Exception('Profile not found')
        def rows = entries.findAll { entry -> vars.filters.every { entry[it.key] == it.value } }
        Map paginate = vars.paginate ?: [:]
        if (paginate.orderBy) rows = rows.sort { it[paginate.orderBy] }
        if (paginate.dir == 'desc') rows = rows.reverse()
        int offset = paginate.offset ?: 0
        int limit = paginate.limit ?: rows.size()
        return [data: rows.drop(offset).take(limit), total: rows.size(), page: limit ? offset.intdiv(limit) + 1 : 1]
    }

    private Map save(String list, Map record) {
        Map stored = [id: "${list}-${++nextId}".toString()] + record
        store[list] << stored
        return stored
    }

    // Counts the issues of the application's latest scan by severity and by type
    private Map stats(String applicationId) {
        Map scan = store.scans.reverse().find { it.applicationId == applicationId }
        if (!scan) throw new Exception("No scan for application: ${applicationId}")
        List issues = store.issues.findAll { it.scanId == scan.id }
        Map stats = [totalIssues: issues.size(), appName: scan.appName]
        SEVERITIES.each { severity -> stats[severity.toLowerCase() + 'Issues'] = issues.count { it.severity == severity } }
        TYPE_TOTALS.each { type, total -> stats[total] = issues.count { it.type == type } }
        return stats
    }

    // The root field of the query and the fields selected under it; arguments in brackets are dropped
    private static List rootField(String query) {
        // Starts after the operation's opening brace
        String body = query.substring(query.indexOf('{') + 1).replaceAll(/\([^)]*\)/, '')
        Map selection = fields((body =~ /[{}]|\w+/).collect().iterator())
        return [selection.keySet().first(), selection.values().first()]
    }

    private static Map fields(Iterator tokens) {
        Map selection = [:]
        String last = null
        while (tokens.hasNext()) {
            String token = tokens.next()
            if (token == '}') break
            if (token == '{') selection[last] = fields(tokens)
            else selection[last = token] = null
        }
        return selection
    }

    private static def project(value, Map selection) {
        if (selection == null || value == null) return value
        if (value instanceof List) return value.collect { project(it, selection) }
        return selection.collectEntries { key, sub -> [(key): project(value[key], sub)] }
    }
}
