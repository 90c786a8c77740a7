/*
 * Drives the SDK's Unity-facing calls one after another under Robolectric and prints every answer.
 * HostRun.start brings up the StubServer and HostActivity, then each call gets its own Waiter,
 * whose await keeps running the main looper until the answer comes or 20 seconds pass.
 */
package com.britezo.example

import com.britezo.sdk.unity.Britezo_Plugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example host: does the Unity game's part on a Robolectric activity, with the stub backend, and
 * prints each callback. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        HostRun.start()
        fun show(job: String, cb: HostRun.Waiter) = cb.await().let { println("[example] $job -> code=${it.code} msg=${it.msg} data=${it.data}") }

        val init = HostRun.Waiter()
        Britezo_Plugin.init("{\"appv\":\"1.2.3\"}", init)
        show("init", init)

        val login = HostRun.Waiter()
        val charge = HostRun.Waiter()
        // login takes a second Waiter for charge results, which this run never awaits.
        Britezo_Plugin.login(login, charge)
        show("login", login)

        val products = HostRun.Waiter()
        Britezo_Plugin.chargeProducts("[\"gold_100\",\"vip\"]", products)
        show("chargeProducts", products)

        val count = HostRun.Waiter()
        Britezo_Plugin.socialInviteCount(count)
        show("socialInviteCount", count)

        val reward = HostRun.Waiter()
        Britezo_Plugin.rewardAdPreLoad("r1", reward)
        show("rewardAdPreLoad", reward)
        // Reuses the preload Waiter: show above already took preload's answer, so this await gets
        // the show answer.
        Britezo_Plugin.rewardAdShow("r1", "shop", reward)
        show("rewardAdShow", reward)

        val ab = HostRun.Waiter()
        Britezo_Plugin.abtestConfig(ab)
        show("abtestConfig", ab)
    }
}
