/*
 * Runs the charge flow through Britezo_Plugin: product queries, purchases via BillingClient,
 * answers collected on HostRun.charges, and chargeFinish, which writes order notifications into
 * the charge manager's SQL table. Each test attaches a fresh Activity to ErrorReporter and
 * UnityPlayer. tearDown waits for the loading dialog to hide and then restores HostRun.activity.
 * The helpers poll the main looper and give up after a fixed number of settles. chargeOf skips
 * answers for other ext values, so purchases left over from earlier tests cannot satisfy a match.
 */
package com.britezo.sdk.business.charge

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.britezo.example.Answer
import com.britezo.example.HostRun
import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.attachActivity
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.event.EventQueue
import com.britezo.sdk.common.event.QueuedEventHandler
import com.britezo.sdk.common.storage.SqlStorage
import com.britezo.sdk.helper.dialog.LoadingDialog
import com.britezo.sdk.unity.Britezo_Plugin
import com.unity3d.player.UnityPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import kotlin.jvm.internal.CallableReference

// Charging through the Unity entry on the example host: the billing stand-in and the stub server's orders.
@RunWith(RobolectricTestRunner::class)
class ChargeJobsTest {
    /** The charge manager's own database (the app's files move to a new folder each test). */
    private val db: SqlStorage by lazy {
        // Reads EventBus's private handler list through the EventQueue field.
        val handlers = EventQueue::class.java.getDeclaredField("handlers").apply { isAccessible = true }.get(EventBus) as List<*>
        val func = QueuedEventHandler::class.java.getDeclaredField("func").apply { isAccessible = true }
        // Picks the first handler whose func is a reference bound to a ChargeManager.
        // firstNotNullOf throws if none is registered, so HostRun.ready() must have run before the
        // first access, which setUp guarantees.
        handlers.firstNotNullOf { (func.get(it) as? CallableReference)?.boundReceiver as? ChargeManager }.chargeStorage
    }

    @Before
    fun setUp() {
        HostRun.ready()
        // A fresh activity a test: a loading dialog kept from an earlier test stays in that test's window manager.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Toasts and dialogs from the SDK go to this activity for the test.
        ErrorReporter.attachActivity(activity)
        UnityPlayer.currentActivity = activity
    }

    @After
    fun tearDown() {
        // The result is ignored here; the call only gives a visible dialog up to 3 s to close.
        dialogHidden()
        ErrorReporter.attachActivity(HostRun.activity)
        UnityPlayer.currentActivity = HostRun.activity
    }

    /** Runs the main looper until the loading dialog is hidden (at most 3 s); false if it is still showing. */
    private fun dialogHidden(): Boolean {
        // 150 tries at 20 ms each gives the 3 s bound.
        repeat(150) {
            if (!LoadingDialog.getInstance().isShowing) return true
            HostRun.settle(20)
        }
        return false
    }

    private fun text(t: ResultText) = ErrorReporter.resolveMessage(t.ordinal)

    /** The charge callback's answer for this ext, skipping any other purchase's report. */
    private fun chargeOf(ext: String): JSONObject {
        while (true) {
            // Every charge answer must have code 1 and non-null data, even the ones that are
            // skipped.
            val data = JSONObject(HostRun.charges.await().also { assertEquals(1, it.code) }.data!!)
            if (data.getString("ext") == ext) return data
        }
    }

    private fun toast(seconds: Int = 10): String? {
        // Settles before reading, so a toast posted by the call just made gets to show; for
        // example, 10 s means 500 tries of 20 ms.
        repeat(seconds * 50) {
            HostRun.settle(20)
            ShadowToast.getTextOfLatestToast()?.let { return it }
        }
        return null
    }

    private fun notifyStatus(orderSn: String, seconds: Int): Any? {
        repeat(seconds * 10) {
            // SQLite integers come back as Long, so the comparison is with 1L.
            val status = db.queryRow("select status from ${ChargeManager.notifyRecordTable} where order_sn = ?", orderSn)?.get("status")
            // Returns as soon as the notify is recorded as done.
            if (status == 1L) return status
            HostRun.settle(100)
        }
        // After seconds*10 tries of 100 ms, the last status is returned as it stands; it may be 0
        // or null.
        return db.queryRow("select status from ${ChargeManager.notifyRecordTable} where order_sn = ?", orderSn)?.get("status")
    }

    /** The game hands the purchase over: finished on the store, the order notified. */
    private fun finish(orderSn: String) {
        Britezo_Plugin.chargeFinish(orderSn)
        assertEquals(1L, notifyStatus(orderSn, 5))
    }

    @Test
    fun productsComeInAskedOrderAndNotBeforeTheStoreIsReady() {
        val cb = HostRun.Waiter()
        // "nope" is not a known product, so it is dropped, and the rest keep the asked order.
        Britezo_Plugin.chargeProducts("[\"vip\",\"nope\",\"gold_100\"]", cb)
        val answer = cb.await()
        assertEquals(1, answer.code)
        val list = JSONArray(answer.data)
        assertEquals(listOf("vip" to "4.99", "gold_100" to "1.99"), (0 until list.length()).map {
            list.getJSONObject(it).let { p -> p.getString("productId") to p.getString("num") }
        })

        val savedProvider = SdkRuntime.chargeCodeProvider.value
        // A provider returning 0 makes the next query answer ChargeNotSupport.
        SdkRuntime.setChargeCodeProvider { 0 }
        try {
            Britezo_Plugin.chargeProducts("[\"gold_100\"]", cb)
            assertEquals(Answer(0, text(ResultText.ChargeNotSupport), null), cb.await())
        } finally {
            // Restored in finally, so the other tests still see the real store code.
            SdkRuntime.setChargeCodeProvider(savedProvider)
        }
    }

    @Test
    fun chargeIsReportedAndFinishNotifiesTheOrder() {
        // nanoTime makes the ext unique, so chargeOf matches only this purchase.
        val ext = "ext-${System.nanoTime()}"
        BillingClient.setNextPurchaseSucceeds(true)
        Britezo_Plugin.charge("gold_100", ext)
        val charge = chargeOf(ext)
        assertEquals(listOf("gold_100", ProductCatalog.TYPE_CONSUMABLE), listOf(charge.getString("productId"), charge.getInt("type")))

        finish(charge.getString("order_sn"))
    }

    @Test
    fun nonConsumableFinishIsFlaggedAndItsFailedNotifyRetried() {
        val ext = "vip-${System.nanoTime()}"
        BillingClient.setNextPurchaseSucceeds(true)
        Britezo_Plugin.charge("vip", ext)
        val orderSn = chargeOf(ext).also { assertEquals(ProductCatalog.TYPE_NON_CONSUMABLE, it.getInt("type")) }.getString("order_sn")
        // Exactly one modNotify call fails, so the first notify leaves status 0.
        HostRun.server.failNext("/sdk/api/modNotify", 1)
        Britezo_Plugin.chargeFinish(orderSn)
        assertEquals(0L, notifyStatus(orderSn, 2))

        // The store still holds the acknowledged purchase; recovery drops it unverified (a verification
        // would fail and toast the delay text) and reports nothing.
        ShadowToast.reset()
        // Armed so that any verification during recovery would fail; the finally block sets the
        // count back to 0.
        HostRun.server.failNext("/sdk/api/response/google", 1)
        try {
            Britezo_Plugin.chargeRecovery()
            // No toast within 2 s and no charge answer within 1 s shows recovery neither verified
            // nor reported.
            assertNull(toast(2))
            assertNull(HostRun.charges.awaitOrNull(1))
        } finally {
            HostRun.server.failNext("/sdk/api/response/google", 0)
        }
        // The failed notify is sent again by the 10 s retry.
        assertEquals(1L, notifyStatus(orderSn, 15))
    }

    @Test
    fun unpaidAndUnknownChargesToastTheirText() {
        ShadowToast.reset()
        // No successful purchase is armed here, so the charge ends with the cancel text.
        Britezo_Plugin.charge("gold_100", "unpaid")
        assertEquals(text(ResultText.ChargeTransactionCancel), toast())
        assertTrue(dialogHidden())

        ShadowToast.reset()
        // An unknown product id ends with the product error text.
        Britezo_Plugin.charge("nope", "unknown")
        assertEquals(text(ResultText.ChargeProductError), toast())
        assertTrue(dialogHidden())
    }

    @Test
    fun failedVerificationIsKeptAndRecovered() {
        val ext = "kept-${System.nanoTime()}"
        ShadowToast.reset()
        // The first verification fails, so the purchase is kept and the delay text is toasted.
        HostRun.server.failNext("/sdk/api/response/google", 1)
        BillingClient.setNextPurchaseSucceeds(true)
        Britezo_Plugin.charge("gold_100", ext)
        assertEquals(text(ResultText.ChargeNotifyDelay), toast())
        assertTrue(dialogHidden())

        // Recovery verifies the kept purchase again and reports it to the charge callback.
        Britezo_Plugin.chargeRecovery()
        finish(chargeOf(ext).also { assertEquals("gold_100", it.getString("productId")) }.getString("order_sn"))
    }
}
