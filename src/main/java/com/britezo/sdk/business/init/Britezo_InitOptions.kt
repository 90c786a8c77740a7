/*
 * Holds the init options and builds them from JSON text passed in by the caller.
 */
package com.britezo.sdk.business.init

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

/**
 * 初始化参数
 * @param appv 游戏版本号
 * @param useRegion 登录时是否向服务器取用户信息（国家、地区）
 */
class Britezo_InitOptions(val appv: String, val useRegion: Boolean = false) {

    companion object {
        /**
         * Reads the Unity JSON object, e.g. {"appv":"1.2.3","useRegion":true}. Missing keys keep
         * their defaults; text that is no JSON object throws.
         */
        @JvmStatic
        fun parse(json: String): Britezo_InitOptions {
            val obj = Json.parseToJsonElement(json).jsonObject
            // A value that is not a string still gives its text: 5 gives "5", and a JSON null
            // gives "null", not the default "".
            val appv = (obj["appv"] as? JsonPrimitive)?.content ?: ""
            // booleanOrNull also accepts the strings "true" and "false". Anything else keeps
            // false.
            val useRegion = (obj["useRegion"] as? JsonPrimitive)?.booleanOrNull ?: false
            return Britezo_InitOptions(appv, useRegion)
        }
    }
}
