/*
 * Routes video ad calls over the event bus. Each unionId gets a block of 20 message ids and a
 * handler registered once for that block. Each call is posted under the block base plus the
 * event's ordinal. Also makes unique keys and maps platform names to codes.
 */
@file:Suppress("UNCHECKED_CAST")

package com.britezo.sdk.business.ad

import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.event.CallMessage
import com.britezo.sdk.common.event.EventBus
import kotlinx.atomicfu.atomic

/**
 * Shared by both maps, so primary and secondary blocks never overlap: blocks are 1000, 1020, 1040
 * in first-use order.
 */
private var baseId = 1000

// 主服务id,有序
private val primaryIdMap = mutableMapOf<String, Int>()

// 次服务id
private val secondaryIdMap = mutableMapOf<String, Int>()


private val idCounter = atomic(0)
fun nextKey(): String {
    return "${SdkRuntime.startTime}_${idCounter.getAndIncrement()}"
}

fun getBannerHeight(): Int {
    return MaxBannerAdManager.getSize().second
}

/**
 * E.g. the first unionId seen gets base 1000, so an event with ordinal 3 posts id 1003.
 */
fun <T: Any> postPrimary(unionId: String, event: VideoEvent, data: Any, fn: (Int, String, T?) -> Unit) {
    EventBus.post {
        val handlerId = primaryIdMap.getOrPut(
            unionId,
        ) {
            val tempId = baseId
            baseId += 20
            EventBus.register(RewardedVideoHandler(tempId))
            return@getOrPut tempId
        }
        EventBus.post(CallMessage(handlerId + event.ordinal, data, fn))
    }

}

fun <T: Any> postSecondary(unionId: String, event: VideoEvent, data: Any, fn: (Int, String, T?) -> Unit) {
    EventBus.post {
        val handlerId = secondaryIdMap.getOrPut(
            unionId
        ) {
            val tempId = baseId
            baseId += 20
            EventBus.register(InterstitialVideoHandler(tempId))
            return@getOrPut tempId
        }
        EventBus.post(CallMessage(handlerId + event.ordinal, data, fn))
    }

}

fun getPlatformCode(platform: String): String {
    return if (platform == "huawei") "6" else "5"
}
