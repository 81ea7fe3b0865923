/*
 * Constants shared by the scan services: the key of the scan module, which a valid licence must
 * list among its modules.
 */
package com.obmevan.falcon.scan.core.util

class Constants {
    /** Key of the scan module in the licence's modules. */
    static final String FALCON_SCAN_MODULE_KEY = "falcon-scan"
}
