/*
 * Severity levels, declared from least to most severe, so ordinal order follows severity.
 */
package com.ellevik.sdk

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }
