/*
 * Stand-in for the analyzer's logger, which the analyzer that calls this library hands in through
 * ScanContext.logger; not the analyzer's own class. log writes the level and the message to
 * standard output.
 */
package com.obmevan.analyzer.core.utils

class Logger {
    void log(String message, String level) {
        println "[${level}] ${message}"
    }
}
