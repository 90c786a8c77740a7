/*
 * Sets up one shared host under Robolectric. start launches the StubServer with the manifest's
 * meta-data plus a product list, adds two store products to BillingClient and builds HostActivity,
 * once per process; ready adds the launch-time init and login, again once. Waiter queues a
 * callback's answers, and both it and settle keep idling the main looper while they wait, because
 * answers posted to the UI thread run only when the looper is idled.
 */
package com.britezo.example

import android.content.pm.PackageManager
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.britezo.sdk.unity.Britezo_Callback
import com.britezo.sdk.unity.Britezo_Plugin
import com.google.firebase.auth.FirebaseAuth
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** One answer that reached a Britezo_Callback. */
data class Answer(val code: Int, val msg: String, val data: String?)

/**
 * Runs the host under Robolectric: the stub backend on this machine (the host app's settings tell it
 * the app id, keys and API host), the host activity, and the Unity callbacks, which arrive on the UI
 * thread, so the main looper is run while waiting.
 */
object HostRun {
    lateinit var server: StubServer
    lateinit var activity: HostActivity

    /** The charge callback handed to login: charge results arrive here. */
    val charges = Waiter()
    private var ready = false

    fun start(): HostActivity {
        // The activity is set last, so a second call returns the same activity and starts nothing
        // again.
        if (!::activity.isInitialized) {
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            // The manifest's <meta-data> entries go to the server as a map; the two pairs added
            // after them replace any entry with the same key.
            val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
            // The app has no notify URL of its own: the game hands purchases over with chargeFinish.
            server = StubServer.startOnce(meta.keySet().associateWith { meta.get(it) } + ("products" to "gold_100:1,vip:2") + ("notifyUrl" to "0"))
            // The store's catalogue, as the host's Play Console would have it.
            BillingClient.addProduct("gold_100", "Gold 100", BillingClient.ProductType.INAPP, 1_990_000, "USD")
            BillingClient.addProduct("vip", "VIP", BillingClient.ProductType.INAPP, 4_990_000, "USD")
            // setup takes the activity through create, start and resume, so its onCreate and
            // onResume reach the SDK here.
            activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        }
        return activity
    }

    /** Starts the host, then init and login once, as a game does at launch. */
    fun ready(): HostActivity {
        start()
        if (!ready) {
            val init = Waiter()
            Britezo_Plugin.init("{\"appv\":\"1.2.3\"}", init)
            check(init.await().code == 1) { "init failed" }
            val login = Waiter()
            Britezo_Plugin.login(login, charges)
            check(login.await().code == 1) { "login failed" }
            // The account service's sign-in finishes after login answers, on the UI thread.
            repeat(100) { if (FirebaseAuth.getInstance().currentUser == null) settle(50) }
            ready = true
        }
        return activity
    }

    /** A callback whose answers can be awaited. */
    class Waiter : Britezo_Callback {
        /**
         * A blocking queue, since onFinish may be called on any thread; each await takes the
         * oldest answer.
         */
        private val answers = LinkedBlockingQueue<Answer>()
        override fun onFinish(code: Int, msg: String, data: String?) {
            answers.add(Answer(code, msg, data))
        }

        fun await(seconds: Long = 20): Answer = awaitOrNull(seconds) ?: throw AssertionError("no answer in ${seconds}s")

        fun awaitOrNull(seconds: Long): Answer? {
            val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
            // Idles the looper before each 20 ms poll; without it an answer posted to the UI
            // thread would never be delivered and every await would time out.
            while (System.nanoTime() < end) {
                idle()
                answers.poll(20, TimeUnit.MILLISECONDS)?.let { return it }
            }
            return null
        }
    }

    /** Runs what is due on the main looper, as a device's UI thread would. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper for a while, for work that answers no callback. */
    fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            idle()
            // The sleep lets background threads move on between idles.
            Thread.sleep(20)
        }
    }
}
