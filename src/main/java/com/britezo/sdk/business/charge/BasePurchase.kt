/*
 * Base for a store purchase: subclasses give the order fields, the payment parameters and the
 * store's finish, while this class keeps the product type and lets finishPurchase run at most once
 * per object.
 */
package com.britezo.sdk.business.charge

import kotlinx.atomicfu.atomic

/**
 * One store purchase on its way through verification (PurchaseVerifier) and the game's finish
 * (ChargeNotifyManager). The store side supplies the purchase's fields and how it is finished.
 */
abstract class BasePurchase {

    /**
     * ProductCatalog.TYPE_*, 0 while unknown; set from the catalog and from the server's answer.
     */
    val productType = atomic(0)

    private val finished = atomic(false)

    abstract fun getProductId(): String

    abstract fun getOrderSn(): String?

    /**
     * The store's own order id, which keys the pending purchases.
     */
    abstract fun getOrderId(): String

    abstract fun getPurchaseTime(): Long

    abstract fun getOrderPrefix(): String?

    protected abstract fun finishPurchase()

    internal abstract fun buildPaymentParams(products: ProductCatalog): Map<String, Any>

    /**
     * Finishes the purchase on the store once; later calls on this object do nothing.
     */
    fun finish() {
        // compareAndSet lets only the first of several calls, even on different threads, reach
        // finishPurchase.
        if (finished.compareAndSet(false, true)) {
            finishPurchase()
        }
    }

    /**
     * True when both objects stand for the same store purchase.
     */
    fun isSame(other: BasePurchase): Boolean {
        // Two objects with the same order id but different purchase times count as different
        // purchases.
        return getOrderId() == other.getOrderId() && getPurchaseTime() == other.getPurchaseTime()
    }

    /**
     * False while productType is still 0.
     */
    fun isNonConsumable(): Boolean = productType.value == ProductCatalog.TYPE_NON_CONSUMABLE

    /**
     * A non-consumable order the game already finished is dropped from the list; it is finished on
     * the store again in case the earlier finish did not reach it.
     */
    fun markFiltered() {
        finish()
    }
}
