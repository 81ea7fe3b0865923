/*
 * Example of the library's use by an analyzer: builds the scan context for the service URL and
 * security token given as arguments, checks the licence and stops when it is refused; past the
 * licence it runs a short scan flow: active profile, rules, scan and scan profile, issues,
 * quality gate and statistics.
 */
import com.obmevan.analyzer.core.utils.Logger
import com.obmevan.falcon.scan.core.dto.ScanContext
import com.obmevan.falcon.scan.core.services.LicenseService
import com.obmevan.falcon.scan.core.services.QualityGateService
import com.obmevan.falcon.scan.core.services.RuleAPIService
import com.obmevan.falcon.scan.core.services.ScanAPIService

ScanContext scanContext = ScanContext.builder()
        .serviceURL(args[0])
        .securityToken(args[1])
        .logger(new Logger())
        .orgId("org-1")
        .projectKey("example")
        .projectName("Example project")
        .build()

if (!LicenseService.isLicenseValid(scanContext)) {
    println "The licence is not valid for this module; the scan stops here."
    return
}

def profile = RuleAPIService.getActiveProfile("groovy", scanContext)
def rules = RuleAPIService.getActiveRules(scanContext, profile.ruleProfileId, "groovy")
def scan = ScanAPIService.createScan([applicationId: scanContext.projectKey, appName: scanContext.projectName], scanContext)
scanContext.config.scanId = scan.id
ScanAPIService.createScanProfile("groovy", scan.id, profile, scanContext)
def issues = rules.collect { [scanId: scan.id, ruleId: it.rule.id, severity: it.rule.severity, type: it.rule.category] }
ScanAPIService.publishIssues(issues, scanContext)
println "Quality gate: " + QualityGateService.publishQualityGateStatus(scanContext, [[blocker_issues: 0, coverage: 80, reliability_rating: "A"]])
println "Statistics: " + ScanAPIService.getScanStatsByAppId(scanContext.projectKey, scanContext)
