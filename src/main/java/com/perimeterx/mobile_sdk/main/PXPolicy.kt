/*
 * Holds the app-set rules: interception mode, detection switches, collector address and per-app-id
 * domains.
 */
package com.perimeterx.mobile_sdk.main

class PXPolicy {
    var urlRequestInterceptionType = PXPolicyUrlRequestInterceptionType.NONE
    var allowTouchDetection = false
    var allowDeviceMotionDetection = false

    /** The collector's address, set by the app. */
    var collectorUrl = ""
    private val domainsByAppId = HashMap<String, Set<String>>()

    fun setDomains(domains: Set<String>, appId: String) {
        domainsByAppId[appId] = domains
    }

    /**
     * An app id with no setDomains call gets an empty set; a later call replaces the earlier set.
     */
    fun domains(appId: String): Set<String> = domainsByAppId[appId].orEmpty()
}

enum class PXPolicyUrlRequestInterceptionType {
    NONE,

    /** The blocked caller waits until the challenge is solved. */
    WAIT_FOR_CHALLENGE
}
