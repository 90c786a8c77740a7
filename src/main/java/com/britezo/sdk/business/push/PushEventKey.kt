/*
 * Lists the value names sent with tracked events. PushEventTracker turns each entry into its key
 * string, so changing a string changes the parameter name in the reports.
 */
package com.britezo.sdk.business.push

/**
 * Value names of the events that PushEventTracker reports.
 */
enum class PushEventKey(val key: String) {
    AdPlatform("ad_platform"),
    AdSource("ad_source"),
    AdFormat("ad_format"),
    AdUnitName("ad_unit_name"),
    AdPrecision("ad_precision"),
    AdPlacement("ad_placement"),
    Value("value"),
    Currency("currency"),
    UserId("user_id"),
    UserMethod("method"),
    UserRegTime("reg_time"),
}
