/*
 * One test for each job of the library, and the error paths they rest on, against the stand-in
 * scan service of stubs/, started on a free port with stubs/scan-service.json.
 */
package com.obmevan.falcon.scan.core

import com.obmevan.analyzer.core.utils.Logger
import com.obmevan.falcon.scan.core.client.GraphQL
import com.obmevan.falcon.scan.core.dto.Notification
import com.obmevan.falcon.scan.core.dto.NotificationSeverity
import com.obmevan.falcon.scan.core.dto.ScanContext
import com.obmevan.falcon.scan.core.services.LicenseService
import com.obmevan.falcon.scan.core.services.MetricAPIService
import com.obmevan.falcon.scan.core.services.NotificationAPIService
import com.obmevan.falcon.scan.core.services.QualityGateService
import com.obmevan.falcon.scan.core.services.RuleAPIService
import com.obmevan.falcon.scan.core.services.ScanAPIService
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import scanservice.ScanService

import static org.junit.jupiter.api.Assertions.*

class JobsTest {

    // Started once for the whole class, so its store and data build up across tests; tests
    // therefore find their records by id or by the size a list had before, never by absolute
    // position or count.
    static ScanService service

    /** Keeps the lines logged through the context. */
    static class RecordingLogger extends Logger {
        /**
         * Each entry is "LEVEL message", the form the tests match with startsWith and contains,
         * for example "ERROR QUALITY GATE STATUS:: FAILED".
         */
        List lines = []

        void log(String message, String level) {
            // toString turns the GString into a String; without it, lines.contains with a String
            // argument would never match, because a GString does not equal a String.
            lines << "${level} ${message}".toString()
        }
    }

    @BeforeAll
    static void startService() {
        // Port 0 lets the system pick a free port, which context() reads back through
        // service.port; the data file path is relative to the working directory.
        service = ScanService.start(0, new File("stubs/scan-service.json"))
    }

    @AfterAll
    static void stopService() {
        service.stop()
    }

    // The default token is the one the service accepts at login; passing another makes AUTHLOGIN
    // fail. No jwtToken is set, so the first call of a test logs in.
    static ScanContext context(String securityToken = "local-security-token") {
        // A fresh RecordingLogger per context keeps each test's log lines apart; orgId "org-1" is
        // what the active profile and checkpoint lookups match on.
        ScanContext.builder().serviceURL("http://localhost:${service.port}/graphql").securityToken(securityToken)
                .logger(new RecordingLogger()).orgId("org-1").build()
    }

    // appName is derived from the id, so "app-stats" gives "App app-stats", which the statistics
    // test expects back.
    static Map createScan(ScanContext scanContext, String applicationId) {
        ScanAPIService.createScan([applicationId: applicationId, appName: "App " + applicationId], scanContext)
    }

    @Test
    void job1BuildsScanContext() {
        def logger = new Logger()
        def scanContext = ScanContext.builder().serviceURL("url").securityToken("token").jwtToken("jwt").moduleKey("module")
                .logger(logger).projectKey("key").projectName("name").orgId("org").branchName("main").pullRequest("7").build()
        assertEquals(["url", "token", "jwt", "module", logger, "key", "name", "org", "main", "7"],
                [scanContext.serviceURL, scanContext.securityToken, scanContext.jwtToken, scanContext.moduleKey, scanContext.logger,
                 scanContext.projectKey, scanContext.projectName, scanContext.orgId, scanContext.branchName, scanContext.pullRequest])
        // No config was given to the builder, so this writes into ScanContext's own empty map.
        scanContext.config.scanId = "scan"
        assertEquals([scanId: "scan"], scanContext.config)
        assertNull(scanContext.headers)
        // A config given to the builder replaces that map.
        assertEquals([a: 1], ScanContext.builder().config([a: 1]).build().config)
    }

    @Test
    void job2LogsInOnceAndSendsHeaders() {
        def scanContext = context()
        // The service lowercases header names, which is why the test reads "x-trace".
        scanContext.headers = ["X-Trace": "abc"]
        // Counted relative to the current value because earlier tests have logged in too.
        int logins = service.logins
        def token = GraphQL.exchangeJWT(scanContext)
        assertEquals(token, scanContext.jwtToken)
        RuleAPIService.getRuleSetting("scan.exclusions", scanContext)
        RuleAPIService.getRuleSetting("scan.exclusions", scanContext)
        // The token stored by exchangeJWT is reused by both calls, so exactly one login happens.
        assertEquals(logins + 1, service.logins)
        // lastHeaders holds the headers of the second getRuleSetting call.
        assertEquals(["Bearer " + token], service.lastHeaders.authorization)
        assertEquals(["custom-auth"], service.lastHeaders."auth-provider")
        assertEquals(["abc"], service.lastHeaders."x-trace")
    }

    @Test
    void job2ExecuteRequestLogsInWhenNoTokenIsStored() {
        def scanContext = context()
        // The service returns only the selected field status, so the licence's config is absent
        // from the answer.
        def resp = GraphQL.executeRequest('{"operationName":"license","query":"query license{ license { status } }"}', scanContext)
        assertNotNull(scanContext.jwtToken)
        assertEquals([status: "Inactive"], resp.data.license)
    }

    @Test
    void job2WrongSecurityTokenIsLoggedAndThrown() {
        def scanContext = context("wrong-token")
        // The service answers the failed login with errors, and the library logs "Error invoking
        // api" with that message and then throws.
        assertThrows(Exception) { RuleAPIService.getRuleSetting("scan.exclusions", scanContext) }
        assertNull(scanContext.jwtToken)
        assertTrue(scanContext.logger.lines.any { it.startsWith("ERROR Error invoking api") && it.contains("Invalid security token") })
    }

    @Test
    void job3LicenceIsRefused() {
        // The licence status is always Inactive with no modules, so it is refused whatever the
        // module key.
        assertFalse(LicenseService.isLicenseValid(context()))
    }

    @Test
    void job4GlobalSetting() {
        def scanContext = context()
        assertEquals([id: "setting-1", key: "scan.exclusions", value: "**/test/**"], RuleAPIService.getGlobalSettingByKey("scan.exclusions", scanContext))
        // No setting matches, so the service answers data null and the call returns null.
        assertNull(RuleAPIService.getRuleSetting("unknown.key", scanContext))
    }

    @Test
    void job5ActiveProfile() {
        assertEquals([id: "profile-1", ruleProfileId: "rules-groovy", metricProfileId: "metrics-groovy"],
                RuleAPIService.getActiveProfile("groovy", context()))
    }

    @Test
    void job6ActiveRulesWithQueryColumns() {
        def scanContext = context()
        // The extra column adds description to the query; without it the service would leave
        // description out.
        scanContext.config.queryColumns = "description"
        def rules = RuleAPIService.getActiveRules(scanContext, "rules-groovy", "groovy")
        assertEquals(["GR001", "GR003"], rules.rule.id)
        assertEquals("An import that nothing uses.", rules[0].rule.description)
    }

    @Test
    void job6ActiveRulesArePagedBy100() {
        // Every fifth entry is inactive, so 200 of the 250 are active; zero-padded ids sort in
        // numeric order when ordered by id.
        service.data.ruleProfiles["rules-many"] = (1..250).collect {
            [id: String.format("r%03d", it), isActive: it % 5 != 0, rule: [id: "R" + it]]
        }
        def rules = RuleAPIService.getActiveRules(context(), "rules-many", "groovy")
        assertEquals(200, rules.size())
        // 200 distinct ids show that no rule was repeated or skipped across pages.
        assertEquals(200, rules.rule.id.unique().size())
    }

    @Test
    void job7ActiveMetricsOnly() {
        def metrics = MetricAPIService.getMetrics(context(), "metrics-groovy")
        assertEquals(["M1", "M3"], metrics.metric.id)
        // id is the profile entry's own id, metric.id the metric's.
        assertEquals(["mp-1", "mp-3"], metrics.id)
    }

    @Test
    void job8And9PublishMetricsAreStored() {
        def scanContext = context()
        def records = [[scanId: "s", metricId: "M1", value: 10], [scanId: "s", metricId: "M3", value: 2]]
        // The size before publishing lets drop keep only the records this test sent; subMap leaves
        // out the id the service adds.
        def stored = service.store.scanMetrics.size()
        // The count 2 is the number of records sent; this call returns the answer as text, while
        // publishScanAggMetrics returns the map.
        assertEquals("{data={publishScanMetrics=2}}", MetricAPIService.publishScanMetrics(records, scanContext))
        assertEquals(records, service.store.scanMetrics.drop(stored).collect { it.subMap(["scanId", "metricId", "value"]) })
        assertEquals([data: [publishScanAggMetrics: 1]], MetricAPIService.publishScanAggMetrics([[scanId: "s", metricId: "M1", value: 12]], scanContext))
        assertEquals(12, service.store.scanAggMetrics.last().value)
    }

    @Test
    void job10And11CreateScanAndScanProfile() {
        def scanContext = context()
        def scan = createScan(scanContext, "app-create")
        assertEquals("App app-create", service.store.scans.find { it.id == scan.id }.appName)
        def profile = ScanAPIService.createScanProfile("java", scan.id, [ruleProfileId: "rules-java", metricProfileId: ""], scanContext)
        // The expected map has no metricProfileId, so an empty metric profile id must not reach
        // the request.
        assertEquals([id: profile.id, ruleProfileId: "rules-java", scanId: scan.id, languageId: "java"], service.store.scanProfiles.last())
    }

    @Test
    void job12And13IssuesAndStatistics() {
        def scanContext = context()
        createScan(scanContext, "app-stats")
        // Statistics use the application's latest scan, so the issues go to this second scan and
        // the first one, which has none, is ignored.
        def scan = createScan(scanContext, "app-stats")
        def issues = [[scanId: scan.id, severity: "BLOCKER", type: "BUG"], [scanId: scan.id, severity: "MINOR", type: "CODE_SMELL"],
                      [scanId: scan.id, severity: "MINOR", type: "VULNERABILITY"]]
        assertEquals("{data={createIssues=3}}", ScanAPIService.publishIssues(issues, scanContext))
        // 3 issues: MINOR twice, BLOCKER once, one each of VULNERABILITY, BUG and CODE_SMELL, and
        // no hotspot.
        assertEquals([totalIssues: 3, minorIssues: 2, majorIssues: 0, infoIssues: 0, blockerIssues: 1, criticalIssues: 0, appName: "App app-stats",
                      totalVulnerabilities: 1, totalBugs: 1, totalCodeSmells: 1, totalSecurityHotspots: 0],
                ScanAPIService.getScanStatsByAppId("app-stats", scanContext))
    }

    @Test
    void job14QualityGateIsStoredOnTheScan() {
        def scanContext = context()
        // updateScan sends the gate result to the scan whose id is in config.
        scanContext.config.scanId = createScan(scanContext, "app-gate").id
        def violations = QualityGateService.publishQualityGateStatus(scanContext, [[blocker_issues: 1, coverage: 40, reliability_rating: "A"], [coverage: 20]])
        assertEquals(["1 - Blocker issues, which is greater than configured value of 1"], violations*.toString())
        assertEquals("FAILED", scanContext.config.checkpointStatus)
        assertTrue(scanContext.logger.lines.contains("ERROR QUALITY GATE STATUS:: FAILED"))
        def scan = service.store.scans.find { it.id == scanContext.config.scanId }
        assertEquals("FAILED", scan.checkpointStatus)
        // The scan stores the violations as strings, in the same order.
        assertEquals(violations*.toString(), scan.checkpointViolations)
    }

    @Test
    void job14UpdateOfUnknownScanIsThrown() {
        def scanContext = context()
        scanContext.config.scanId = "no-such-scan"
        assertThrows(Exception) { QualityGateService.updateScan(scanContext, []) }
        // PASSED is put in config before the request and stays there when the update fails.
        assertEquals("PASSED", scanContext.config.checkpointStatus)
        assertTrue(scanContext.logger.lines.any { it.startsWith("ERROR") && it.contains("Scan not found: no-such-scan") })
    }

    @Test
    void job15Notification() {
        def notification = Notification.builder().severity(NotificationSeverity.WARNING).title("Scan done").build()
        def resp = NotificationAPIService.createNotification(notification, "falcon-scan", "event-1", "app-1", context())
        def stored = service.store.notifications.find { it.id == resp.data.createNotification }
        // The service merges moduleKey, eventId and identifier into the request and adds an id,
        // which the comparison drops; severity arrives by its name.
        assertEquals([severity: "WARNING", title: "Scan done", moduleKey: "falcon-scan", eventId: "event-1", identifier: "app-1"], stored.findAll { it.key != "id" })
    }

    @Test
    void job15NotificationToServiceThatIsDownGivesNull() {
        // Started only to get a free port and stopped at once, so nothing listens there when the
        // notification is sent.
        def down = ScanService.start(0, new File("stubs/scan-service.json"))
        def scanContext = ScanContext.builder().serviceURL("http://localhost:${down.port}/graphql").securityToken("local-security-token").build()
        down.stop()
        assertNull(NotificationAPIService.createNotification(Notification.builder().title("t").build(), "m", "e", "i", scanContext))
    }
}
