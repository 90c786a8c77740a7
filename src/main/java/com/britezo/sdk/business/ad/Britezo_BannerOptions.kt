/*
 * Holds one banner's options and parses a JSON array into a list of them. parse reads each
 * object's pname, unionId, optional color and position index, and builds the options through
 * Builder. It skips elements that are not objects or have an out-of-range position, and any
 * exception is reported and gives null instead of a partial list. BannerEventHandler uses eq to
 * decide whether a banner must be rebuilt.
 */
package com.britezo.sdk.business.ad

import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.util.JsonUtils
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The constructor is private, so instances come only from Builder.
 */
class Britezo_BannerOptions private constructor(
    val pname: String,
    val unionId: String,
    val color: Int?,
    val position: Position
) {
    /**
     * Ordinals match the JSON "position" values, 0 for BottomCenter and 1 for TopCenter, so
     * reordering these constants changes how existing input is parsed.
     */
    enum class Position {
        BottomCenter,
        TopCenter
    }

    class Builder(val pname: String, val unionId: String) {
        private var color: Int? = null
        /**
         * parse always sets a position or skips the object, so this default applies only when
         * Builder is used directly.
         */
        private var position: Position = Position.BottomCenter

        fun build(): Britezo_BannerOptions {
            return Britezo_BannerOptions(pname, unionId, color, position)
        }

        fun setColor(color: Int?): Builder {
            this.color = color
            return this
        }

        fun setPosition(position: Position): Builder {
            this.position = position
            return this
        }
    }

    /**
     * pname is not compared; two null colors count as equal.
     */
    fun eq(options: Britezo_BannerOptions): Boolean {
        if (this.unionId != options.unionId) {
            return false
        }
        if (this.color != options.color) {
            return false
        }
        return this.position == options.position
    }

    companion object {
        @JvmStatic
        fun parse(jsonArray: String): List<Britezo_BannerOptions>? {
            try {
                // 解析JSON字符串为JsonArray
                val jsonArray = Json.decodeFromString<JsonArray>(jsonArray)

                // 创建一个用于存放解析后对象的结果列表
                val result = mutableListOf<Britezo_BannerOptions>()

                // 遍历每个对象
                for (element in jsonArray) {
                    if (element !is JsonObject) continue

                    // 解析各字段
                    val pname: String = JsonUtils.getOrDefault(element, "pname", "")
                    // A missing pname or unionId becomes an empty string and is not rejected.
                    val unionId: String = JsonUtils.getOrDefault(element, "unionId", "")

                    val builder = Builder(pname, unionId)

                    // -1 marks the field as absent, so a stored -1 also leaves color null. toInt
                    // keeps the low 32 bits, so 4294901760 becomes -65536.
                    val color: Long = JsonUtils.getOrDefault(element, "color", -1L)
                    if (color != -1L) {
                        builder.setColor(color.toInt())
                    }

                    // 解析 position 枚举
                    val positionValue: Long = JsonUtils.getOrDefault(
                        element, "position", -1L
                    )

                    // A missing position (-1) or a value such as 2 drops the whole object instead
                    // of falling back to the default.
                    if (positionValue < 0 || positionValue >= Position.values().size) {
                        continue
                    }

                    val position: Position = Position.values()[positionValue.toInt()]
                    builder.setPosition(position)

                    // 使用 Builder 来创建对象
                    val banner = builder.build()
                    result.add(banner)
                }

                return result
            } catch (e: Throwable) {
                ErrorReporter.reportException(e)
                return null
            }
        }
    }
}
