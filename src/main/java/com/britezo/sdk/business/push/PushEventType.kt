/*
 * Maps each tracked event to its reported name. Only eventName leaves the SDK.
 */
package com.britezo.sdk.business.push

/**
 * Events reported to the analytics services (Firebase, AppsFlyer), by their event names.
 */
enum class PushEventType(val eventName: String) {
    AdRevenue("ad_impression"),
    AdClick("ad_click"),
    Reg("sign_up"),
    Login("login"),
}
