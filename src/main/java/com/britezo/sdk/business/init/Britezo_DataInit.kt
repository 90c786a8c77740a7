/*
 * Holds the init result as a kotlinx.serialization data class.
 */
package com.britezo.sdk.business.init

import com.britezo.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * 初始化结果
 * @param platform 平台（android）
 * @param did 设备 ID
 * @param appv 游戏版本号
 * @param osv 系统版本
 * @param sdkv SDK 版本
 * @param channel 默认登录渠道
 * @param time 回调时间（毫秒）
 * @param recordScreen 录屏模式（android）：广告直接回调成功
 * @param skipInit 跳过初始化（ios）
 */
@Serializable
data class Britezo_DataInit(
    val platform: String,
    val did: String,
    val appv: String,
    val osv: String,
    val sdkv: String,
    val channel: String,
    val time: Long,
    val recordScreen: Boolean,
    val skipInit: Boolean,
) : JsonConvertible {

    /**
     * Both JSON forms use the generated serializer, so the keys match the property names exactly
     * and renaming a property changes the JSON.
     */
    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    /**
     * Gives JSON text, not the usual data-class text.
     */
    override fun toString(): String = Json.encodeToString(serializer(), this)
}
