/*
 * Wraps one Play Billing purchase together with the order extras passed in, and exposes them
 * through the BasePurchase accessors. finishPurchase acknowledges or consumes the purchase
 * depending on its product type. A non-OK billing result from either path is only reported through
 * ErrorReporter. buildPaymentParams assembles the payment request, taking money and currency from
 * the extras when present and otherwise from the locale cached in ProductCatalog.
 */
package com.britezo.sdk.business.charge

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.AppState
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.SdkException
import com.britezo.sdk.common.util.encrypt
import com.britezo.sdk.helper.DeviceInfo

internal class PurchaseTransaction(private val billingClient: BillingClient, private val purchase: Purchase, private val extras: ChargeExtras) : BasePurchase() {

	override fun finishPurchase() {
		val productType = productType.value
		// Product types 2 and 3 are acknowledged, all other purchases are consumed
		if (productType == 2 || productType == 3) {
			billingClient.acknowledgePurchase(
				AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
				AcknowledgePurchaseResponseListener { result -> onAcknowledged(this, result) }
			)
		} else {
			billingClient.consumeAsync(
				ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
				ConsumeResponseListener { result, purchaseToken -> onConsumed(result, purchaseToken) }
			)
		}
	}

	override fun getOrderPrefix(): String? {
		// The order number must be longer than 2 characters: 'AB' falls through, while 'AB123'
		// gives 'AB'.
		if (!extras.orderSn.isNullOrEmpty() && extras.orderSn.length > 2) {
			return extras.orderSn.substring(0, 2)
		}
		// Fallback order: the extras user id if non-empty, then the logged-in uid, then the
		// configured country.
		return if (!extras.userId.isNullOrEmpty()) extras.userId else SdkRuntime.loginSession.uid ?: SdkRuntime.config.country
	}

	override fun getOrderSn(): String? {
		return extras.orderSn
	}

	override fun getProductId(): String {
		// Only the first product of the purchase is used.
		return purchase.products[0]
	}

	override fun getPurchaseTime(): Long {
		return purchase.purchaseTime
	}

	override fun getOrderId(): String {
		return purchase.orderId
	}

	override fun buildPaymentParams(products: ProductCatalog): Map<String, Any> {
		// The encrypted payload is 'uid,orderId,deviceId'; a null result becomes an empty string.
		val data = encrypt(SdkRuntime.loginSession.uid + "," + purchase.orderId + "," + DeviceInfo.getDeviceId()).orEmpty()
		val productId = getProductId()
		val locale = products.getLocale(productId)
		// A non-empty value in the extras wins; otherwise the cached locale is used, else an empty
		// string.
		val money = if (!extras.money.isNullOrEmpty()) extras.money else locale?.first ?: ""
		val currency = if (!extras.currency.isNullOrEmpty()) extras.currency else locale?.second ?: ""
		val params = mutableMapOf<String, Any>()
		params["purchase_token"] = purchase.purchaseToken
		params["purchase_signature"] = purchase.signature
		params["product_id"] = productId
		params["data"] = data
		params["money"] = money
		params["currency"] = currency
		// AppState.activity must be set when this runs, or the non-null assertion throws.
		params["package_name"] = AppState.activity!!.packageName
		if (extras.orderSn.isNullOrEmpty()) {
			params[""] = "3"
		} else {
			params["order_sn"] = extras.orderSn
		}
		return params
	}

	companion object {
		private fun onAcknowledged(transaction: PurchaseTransaction, billingResult: BillingResult) {
			if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
				ErrorReporter.reportException(
					SdkException(
						"Charge_transaction_finish_error",
						"code:" + billingResult.responseCode + ",msg:" + billingResult.debugMessage + ",orderSn:" + transaction.extras.orderSn
					)
				)
			}
		}

		/**
		 * Unlike onAcknowledged, this report does not include the order number.
		 */
		private fun onConsumed(billingResult: BillingResult, purchaseToken: String) {
			if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
				ErrorReporter.reportException(
					SdkException(
						"Charge_transaction_finish_error",
						"code:" + billingResult.responseCode + ",msg:" + billingResult.debugMessage
					)
				)
			}
		}
	}
}
