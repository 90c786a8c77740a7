/*
 * Contract for an ad backend: load into a VideoObject, show it, and report a name.
 */
package com.britezo.sdk.business.ad

interface VideoPlatform {
    fun startLoad(obj: VideoObject)
    fun show(obj: VideoObject)
    fun getPlatformName(): String
}
