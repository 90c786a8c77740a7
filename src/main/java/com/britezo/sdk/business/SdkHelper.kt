/*
 * Reads manifest meta-data and a string resource into an AppConfig, and builds a DeviceInfo whose
 * screen and network slots are filled later on a background task. It also resolves ResultText
 * messages and keeps an event-code map. Dialog and toast work is posted to the main thread. The
 * config, device, text and toast helpers dereference AppState.applicationContext with !!, so it
 * must be set before they run.
 */
package com.britezo.sdk.business

import android.content.pm.PackageManager
import android.widget.Toast
import com.britezo.sdk.common.AppKeys
import com.britezo.sdk.common.AppState
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.util.TextCipher
import com.britezo.sdk.helper.DeviceInfo as DeviceInfoHelper
import com.britezo.sdk.helper.NetworkHelper
import com.britezo.sdk.helper.ResourceUtils
import com.britezo.sdk.helper.dialog.LoadingDialog
import java.util.concurrent.ConcurrentHashMap

object SdkHelper {
  // 事件码映射表
  val eventCodeMap: ConcurrentHashMap<Int, Int> = ConcurrentHashMap()

  // 是否录屏
  @Volatile
  var recordingScreen = false

  // 构建平台配置
  fun buildAppConfig(): AppConfig {
    // 获取 AndroidManifest.xml 中的 metaData 字段
    val applicationInfo = AppState.applicationContext!!.packageManager.getApplicationInfo(
      AppState.applicationContext!!.packageName,
      PackageManager.GET_META_DATA
    )
    // 获取 Britezo App Key
    val appKey = applicationInfo.metaData.get("Britezo_APP_KEY")?.toString() ?: ""
    // 获取 AppLovin SDK Key
    var appLovinKey = applicationInfo.metaData.get("applovin.sdk.key")?.toString() ?: ""
    // 获取 AppsFlyer Key
    var afDevKey = ResourceUtils.getString(AppState.applicationContext!!, "britezo_res_app_flyer_dev_key") ?: ""
    // The resource value is passed to TextCipher.decrypt with appKey, and the resulting bytes are
    // decoded as UTF-8.
    afDevKey = TextCipher.decrypt(appKey, afDevKey).decodeToString()
    // Only values longer than two characters are decrypted, after their last two characters are
    // dropped. A 10-character value has its first 8 decrypted; shorter values are kept as read.
    if (appLovinKey.length > 2) {
      appLovinKey = appLovinKey.substring(0, appLovinKey.length - 2)
      appLovinKey = TextCipher.decrypt(appKey, appLovinKey).decodeToString()
    }
    // 是否录屏
    recordingScreen = (applicationInfo.metaData.get("RECORDING_SCREEN")?.toString() == "1")
    // 构建配置数据
    return AppConfig(
      applicationInfo.metaData.get("Britezo_APP_ID")?.toString() ?: "",
      appKey,
      applicationInfo.metaData.get("Britezo_APP_PARAM1")?.toString() ?: "",
      afDevKey,
      appLovinKey, ""
    )
  }

  // 构建设备账户信息
  fun createDeviceInfo(): DeviceInfo {
    // Core fields are read synchronously, so the object can be used at once. Its imei and net
    // values stay null until the task below has run.
    val info = DeviceInfo(
      DeviceInfoHelper.getDeviceId(),
      DeviceInfoHelper.getSystemVersion(),
      DeviceInfoHelper.getDeviceModel(),
      DeviceInfoHelper.getPackageVersion()
    )
    // 异步补充屏幕与网络信息
    TaskExecutor.execute {
      info.setImei(DeviceInfoHelper.getScreenSize())
      info.setNet(NetworkHelper.getNetworkType(AppState.applicationContext!!))
    }
    return info
  }

  // 获取文本资源
  fun getResText(eText: ResultText): String {
    // Falls back to the enum constant's name when no "britezo_<resKey>" resource exists.
    return ResourceUtils.getString(AppState.applicationContext!!, "britezo_${eText.resKey}") ?: eText.name
  }

  /**
   * Read from AppKeys on each access, not cached.
   */
  val apiHost get() = AppKeys.apiHost()

  val platformId get() = AppKeys.platformId()

  val sdkKey get() = AppKeys.sdkKey()

  // 显示加载动画
  fun showDialog(text: String? = null) {
    // If the dialog is already showing, only its message changes; otherwise it is shown.
    TaskExecutor.runOnMain {
      if (LoadingDialog.getInstance().isShowing) {
        LoadingDialog.getInstance().updateMessage(text)
      } else {
        LoadingDialog.getInstance().show()
      }
    }
  }

  // 隐藏加载动画
  fun dismissDialog() {
    TaskExecutor.runOnMain { LoadingDialog.getInstance().dismiss() }
  }

  // 注册事件码
  fun registerEventCode(eventId: Int, eventCode: Int) {
    // Registering the same eventId again replaces the earlier code.
    eventCodeMap.put(eventId, eventCode)
  }

  // 移除事件码
  fun unregisterEventCode(eventId: Int) {
    eventCodeMap.remove(eventId)
  }

  // 安全执行（捕获异常）
  fun runSafely(eventId: Int, task: () -> Unit) {
    // Any Throwable from task is reported and then posted to eventId with arguments 0 and -1,
    // instead of reaching the caller.
    try {
      task()
    } catch (ex: Throwable) {
      ErrorReporter.reportException(ex)
      EventBus.post(eventId, 0, -1)
    }
  }

  // 显示 Toast 消息
  fun showToast(txt: String) {
    TaskExecutor.runOnMain { Toast.makeText(AppState.applicationContext!!, txt, Toast.LENGTH_SHORT).show() }
  }
}
