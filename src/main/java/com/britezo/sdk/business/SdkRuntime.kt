package com.britezo.sdk.business

import com.britezo.sdk.business.charge.Britezo_DataCharge
import com.britezo.sdk.business.init.AttributionData
import com.britezo.sdk.business.login.LoginSessionStore
import com.britezo.sdk.business.push.Analytics
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.util.currentTimeMillis
import kotlinx.atomicfu.atomic

/**
 * SDK 全局单例状态容器
 *
 * 所有可写业务状态均使用 kotlinx.atomicfu 门面：
 * - 读：`x.value`
 * - 写：`x.value = v`
 */
object SdkRuntime {

  // 启动时间
  val startTime: Long = currentTimeMillis()

  // 设备账户信息（懒加载）
  val deviceInfo: DeviceInfo by lazy { SdkHelper.createDeviceInfo() }

  // 应用配置信息（懒加载）
  val config: AppConfig by lazy { SdkHelper.buildAppConfig() }

  // 统计上报（懒加载）
  val analytics: Analytics by lazy { Analytics() }

  // 录屏模式：广告直接回调成功（ATOMIC: AtomicBoolean）
  val recordingScreen = atomic(false)

  // 应用是否退到过后台（ATOMIC: AtomicBoolean）
  val wentToBackground = atomic(false)

  // 用户地区（ATOMIC: AtomicRef）
  val regionRef = atomic<String?>(null)

  // 登录时是否向服务器取用户信息（国家、地区）
  val useRegion = atomic(false)

  // 广告 SDK 是否已初始化
  val adReady = atomic(false)
  // 引流数据
  val attribution = atomic<AttributionData?>(null)

  // 基础域名（用于拼接请求地址）
  val baseHost by lazy { atomic(SdkHelper.apiHost) }

  // 是否跳过第三方广告收益上报（远程配置 skip_third_adrevenue）
  val skipThirdAdRevenue = atomic(false)

  // 充值完成回调（threadsafe，可从任意线程写）
  val chargeCallback = atomic<((Int, String, Britezo_DataCharge) -> Unit)?>(null)

  // 用户登录信息
  internal val loginSession = LoginSessionStore()

  // 充值码提供器（可变函数引用，持有自定义函数本身而非其返回值）
  val chargeCodeProvider = atomic<(() -> Int)>({ 0 })

  // 当前 chargeCode（调用 chargeCodeProvider 获取最新值）
  fun getChargeCode(): Int = chargeCodeProvider.value.invoke()

  // 设置自定义充值码提供器
  fun setChargeCodeProvider(fn: () -> Int) {
    // The provider is stored before it is called here, so getChargeCode returns the new provider's
    // value from this point on; fn runs again on every getChargeCode.
    chargeCodeProvider.value = fn
    // 提供器返回 1 时携带值 1 通知 ChargeCan，否则清除 ChargeCan
    if (fn() == 1) {
      // Only an exact 1 dispatches ChargeCan with value 1; any other value clears that event.
      EventBus.post(SdkEvent.ChargeCan.ordinal, 1)
    } else {
      EventBus.clear(SdkEvent.ChargeCan.ordinal)
    }
  }

  /**
   * 基于 path 构建完整 Britezo 客户端 URL
   */
  fun buildUrl(path: String): String {
    val header = loginSession.region
    if (null != header) {
      return "https://$header-${baseHost.value}${path}"
    }
    return buildDefaultUrl(path)
  }

  // 使用默认路由构建完整 Britezo 客户端 URL
  fun buildDefaultUrl(path: String): String {
    return "https://${baseHost.value}${path}"
  }

  // 使用指定路由构建完整 Britezo 客户端 URL
  fun buildRegionUrl(region: String?, path: String): String {
    // Null and empty region both fall back to the bare host.
    return if (region.isNullOrEmpty()) {
      "https://${baseHost.value}${path}"
    } else {
      "https://$region-${baseHost.value}${path}"
    }
  }

  // 基于订单号构建完整 Britezo 客户端 URL
  fun buildOrderUrl(orderSn: String, path: String): String {
    return try {
      "https://${orderSn.substring(0, 2)}-${baseHost.value}${path}"
    } catch (_: Throwable) {
      buildDefaultUrl(path)
    }
  }
}
