package com.britezo.sdk.business

import com.britezo.sdk.common.AppKeys
import com.britezo.sdk.common.LocaleInfo
import com.britezo.sdk.common.util.JsonConvertible
import com.britezo.sdk.common.util.JsonUtils
import kotlinx.atomicfu.atomicArrayOfNulls
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 设备账户信息（不可变核心 + 8 个原子槽位）。
 *
 * - `did`/`osv`/`dn`/`pkgv` 构造期确定；
 * - 8 个可选字段由 [kotlinx.atomicfu.AtomicArray] 承载，槽位索引即 = 字段含义
 *   （0=idfa 1=net 2=imei 3=oaid 4=adid 5=appv 6=faid 7=ab）。
 */
data class DeviceInfo(
  // 设备 ID
  val did: String,
  // 系统版本
  val osv: String,
  // 设备型号
  val dn: String,
  // 应用版本
  val pkgv: String,
) : JsonConvertible {

  // 操作系统
  val os = LocaleInfo.platform

  // SDK 版本
  val sdkv = AppKeys.sdkVersion()

  /**
   * 8 个可选原子槽位（槽位索引即 = 字段含义）：
   * 0=idfa 1=net 2=imei 3=oaid 4=adid 5=appv 6=faid 7=ab。
   * 默认全为 null（未设置）。
   */
  private val slots = atomicArrayOfNulls<String>(8)

  /**
   * ab 标记
   */
  fun setAb(value: String?) { slots[7].value = value }

  /**
   * af ID
   */
  fun setAdid(value: String?) { slots[4].value = value }

  /**
   * af_app版本
   */
  fun setAppv(value: String?) { slots[5].value = value }

  /**
   * Facebook ID
   */
  fun setFaid(value: String?) { slots[6].value = value }

  /**
   * IDFA Advertising id
   */
  fun setIdfa(value: String?) { slots[0].value = value }

  /**
   * 联网类型
   */
  fun setNet(value: String?) { slots[1].value = value }

  /**
   * OAID Advertising id
   */
  fun setOaid(value: String?) { slots[3].value = value }

  /**
   * 屏幕（同时作为 imei 与 ss 输出）
   */
  fun setImei(value: String?) { slots[2].value = value }

  // Facebook ID
  val faid: String? get() = slots[6].value

  // IDFA Advertising id
  val idfa: String? get() = slots[0].value

  // 联网类型
  val net: String? get() = slots[1].value

  // OAID Advertising id
  val oaid: String? get() = slots[3].value

  // af ID
  val adid: String? get() = slots[4].value

  // af_app版本
  val appv: String? get() = slots[5].value

  // 屏幕
  val imei: String? get() = slots[2].value

  // ab 标记
  val ab: String? get() = slots[7].value

  /**
   * JSON 表示
   */
  override fun toJsonElement(): JsonElement {
    // Both "ss" and "imei" read slot 2, so setImei feeds two keys. dn is not written. The map
    // keeps insertion order, so keys appear in this order.
    return JsonObject(mutableMapOf(
      "did" to JsonUtils.toJson(did),
      "osv" to JsonUtils.toJson(osv),
      "pkgv" to JsonUtils.toJson(pkgv),
      "ss" to JsonUtils.toJson(imei),
      "os" to JsonUtils.toJson(os),
      "sdkv" to JsonUtils.toJson(sdkv),
      "idfa" to JsonUtils.toJson(slots[0].value),
      "net" to JsonUtils.toJson(slots[1].value),
      "imei" to JsonUtils.toJson(slots[2].value),
      "oaid" to JsonUtils.toJson(slots[3].value),
      "adid" to JsonUtils.toJson(slots[4].value),
      "appv" to JsonUtils.toJson(slots[5].value),
      "faid" to JsonUtils.toJson(slots[6].value),
      "ab" to JsonUtils.toJson(slots[7].value),
    ))
  }

  /**
   * Replaces the data-class text form with JSON, so slot values, os and sdkv appear too.
   */
  override fun toString(): String {
    return toJsonElement().toString()
  }
}
