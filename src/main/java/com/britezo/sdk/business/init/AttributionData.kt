/*
 * Carries one attribution result: a success flag, source, campaign and two sub fields, plus a
 * numeric type and a comma-joined string.
 */
package com.britezo.sdk.business.init

data class AttributionData(
    val success: Boolean,
    var mediaSource: String = "",
    var campaign: String = "",
    var afSub1: String = "",
    var afSub2: String = "",
) {

    /**
     * Any source other than the two listed, including the empty default, gives 0.
     */
    val sourceType: Int get() {
        return when(mediaSource) {
            "invite" -> 1
            "share" -> 2
            else -> 0
        }
    }

    override fun toString(): String {
        return "$afSub2,$campaign,$afSub1,$mediaSource"
    }
}
