/*
 * Converts enum keys to their key strings and hands the event to PushAnalytics, which queues it
 * until start.
 */
package com.britezo.sdk.business.push

/**
 * Reports SDK events (ad revenue and clicks, registration, login) to the analytics services.
 */
object PushEventTracker {
    fun track(type: PushEventType, values: Map<PushEventKey, Any?>) {
        PushAnalytics.getInstance().track(type.eventName, values.entries.associate { it.key.key to it.value })
    }
}
