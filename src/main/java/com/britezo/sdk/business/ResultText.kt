/*
 * Names the messages returned to callers. SdkHelper.getResText looks up each constant's key as the
 * string resource "britezo_" plus the key, so Success reads "britezo_res_text_success" and falls
 * back to "Success" when that resource is absent.
 */
package com.britezo.sdk.business

// 返回消息类型
enum class ResultText(val resKey: String) {
  Unknown("res_text_unknown"),
  Success("res_text_success"),
  Fail("res_text_fail"),
  AppParamsError("res_text_params_error"),
  LoginFail("res_text_login_fail"),
  AdNotSupport("res_text_not_support"),
  AdFail("res_text_ad_fail"),
  AdRewardFail("res_text_ad_reward_fail"),
  /**
   * Shares its key with AdNotSupport, as ChargeParamsError does with AppParamsError, so each pair
   * shows the same text.
   */
  ChargeNotSupport("res_text_not_support"),
  ChargeParamsError("res_text_params_error"),
  ChargeProductFail("res_text_charge_product_fail"),
  ChargeProductError("res_text_charge_product_error"),
  ChargeOrderFail("res_text_charge_order_fail"),
  ChargeTransactionInvalid("res_text_charge_transaction_invalid"),
  ChargeTransactionCancel("res_text_charge_transaction_cancel"),
  ChargeTranscationOwned("res_text_charge_transaction_owned"),
  ChargeTransactionPending("res_text_charge_transaction_pending"),
  ChargeTransactionFail("res_text_charge_transaction_fail"),
  ChargeTransactionTimeout("res_text_time_out"),
  ChargeNotifyDelay("res_text_charge_notify_delay");
}
