package com.britezo.sdk.business

import android.content.Intent

/**
 * 封装 Activity.onActivityResult 的数据
 *
 * @property reqCode 请求码
 * @property respCode 响应码
 * @property intent 数据 Intent
 */
data class ActivityResultData(
  val reqCode: Int,
  val respCode: Int,
  val intent: Intent?,
) {
  /**
   * Labels output as OnActivityResultData, not the class name.
   */
  override fun toString(): String {
    return "OnActivityResultData(reqCode=${reqCode}, respCode=${respCode}, intent=${intent})"
  }
}
