/*
 * Holds one crash report's build, device, time, user and stack-trace details in mutable fields,
 * all with defaults so an instance can be filled in piecemeal.
 */
package com.ralrerix.android.stability.crash

/**
 * As a data class, its equality and copy cover all thirteen properties; app defaults to "Platform"
 * rather than an empty string.
 */
data class CrashModel(
    var id: Int = 0,
    var release: String = "",
    var buildNumber: String = "",
    var deviceID: String = "",
    var deviceName:String = "",
    var deviceModel: String = "",
    var osVersion: String = "",
    var crashTime: String = "",
    var email: String = "",
    var exceptionType: String = "",
    var mstrStackLogs: String = "",
    var fullStackLogs: String = "",
    var app: String = "Platform"
)
