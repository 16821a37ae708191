/*
 * Robolectric tests of the whole flow against the stubbed exchange and Yandex SDK. The tests run
 * in name order and share state: the exchange's call log lives in system properties, only test2
 * clears it, and test1 relies on running first. Helpers wait on the main looper, build units named
 * after their type and filter the call log.
 */
package com.velvovik

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import com.cleversolutions.ads.AdSize
import com.velvovik.adapters.yandex.*
import com.velvovik.internal.bidding.BiddingManager
import com.velvovik.mediation.MediationInfo
import com.velvovik.stubs.exchange.https.Handler
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

fun await(condition: () -> Boolean) {
    // Runs up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds.
    // Idling runs main-thread posts, such as SDK stub callbacks, that would otherwise keep
    // waiting.
    repeat(1000) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    throw AssertionError("Timed out")
}

internal fun unit(type: Int, sspId: String = "ssp-$type", network: String = "Yandex") =
    YandexBiddingUnit(type, MediationInfo("Yandex$type", network), "R-M-$type", sspId)

fun calls(part: String) = Handler.calls.filter { part in it }

fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** test1 meets the Yandex network before its initialization. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class BiddingTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(vararg units: YandexBiddingUnit) = BiddingManager(AdSize(320, 50), units).apply { start(app) }

    @Test
    fun test1BannerBidsWinsLoadsAndBills() {
        val unit = unit(1)
        val controller = start(unit).controller
        // Polls for up to five seconds for status 1, the wait for the network's initialization.
        repeat(500) { if (unit.statusCode != 1) Thread.sleep(10) }
        assertEquals("Initialize", unit.error)
        await { "Loaded" in controller.events }
        assertTrue(calls("ssp-id=ssp-1").single().contains(
            """"imp":[{"id":"1","tagid":"R-M-1","ext":{"ad_type":"banner"},"instl":0,"rwdd":0,"banner":{"w":320,"h":50}}]"""))
        assertTrue(unit.getAdMarkup()!!.startsWith("0.5:BANNER;320x50;"))

        val agent = controller.agent as YandexBannerAgent
        val view = agent.getView()!!
        assertEquals(50, view.layoutParams.height)
        activity().setContentView(view)
        // The revenue is the markup price 0.5 divided by 1000, and billing must be called exactly
        // once.
        await { "Impression 5.0E-4" in controller.events && calls("R-M-1&price=0.5&event=billing").size == 1 }
        agent.disposeAd()
        await { view.parent == null }
    }

    @Test
    fun test2AuctionWinsAtSecondPriceAndRequestsTheLoserAgain() {
        Handler.calls.clear()
        val banner = unit(1)
        val manager = start(banner, unit(2))
        await { manager.controller.agent is YandexInterstitialAgent }
        // Unit 2 bids 4.0 and unit 1 bids 0.5, so the win and loss notices both carry the second
        // price, 0.5.
        assertEquals(2, calls("R-M-2&price=0.5&event=win").size + calls("R-M-1&price=0.5&event=loss").size)
        assertEquals(41, banner.statusCode)
        // In the second auction only unit 1 is requested again, and it gets a second loss notice.
        manager.start(app)
        await { calls("event=loss").size == 2 }
        assertEquals(listOf(2, 1), listOf(calls("ssp-id=ssp-1").size, calls("ssp-id=ssp-2").size))
    }

    @Test
    fun test3FailuresPenaliseAndWaitForTheNetwork() {
        // Three failing units: one with an empty ssp id, one with a type answered with no bid, and
        // one on a network with no adapter.
        val units = arrayOf(unit(1, sspId = ""), unit(8), unit(1, network = "Other"))
        val manager = start(*units)
        await { "No fill" in manager.controller.events }
        assertEquals(listOf("Endpoint is not configured properly (6)", "No bid (3)", "Adapter not found"), units.map { it.error })
        assertFalse(units[0].isRequestAllowed || units[1].isRequestAllowed)

        val network = app.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        // While offline, the restarted flow must park on a network callback and add no event until
        // onAvailable fires.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java)).apply { setActiveNetworkInfo(null) }
        manager.start(app)
        await { connectivity.networkCallbacks.isNotEmpty() }
        assertEquals(1, manager.controller.events.size)
        connectivity.setActiveNetworkInfo(network)
        connectivity.networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        await { manager.controller.events.size == 2 }

        // An agent built with no markup fails in the SDK stub with code 2.
        manager.controller.requestAgent(YandexBannerAgent("R-M-1"))
        await { manager.controller.events.size == 3 }
        assertEquals("Failed to load: Invalid request: no ad unit id or bidding data (2)", manager.controller.events[2])
    }

    @Test
    fun test4FullscreenAdsShowBillAndReward() {
        for ((type, events) in listOf(2 to listOf("Impression 0.004"), 4 to listOf("Impression 0.008", "Reward"))) {
            val controller = start(unit(type)).controller
            await { "Loaded" in controller.events }
            (controller.agent as YandexInterstitialAgent).showAd(activity())
            await { "Closed" in controller.events && calls("R-M-$type&price=${type * 2.0}&event=billing").isNotEmpty() }
            // drop(2) skips the win and "Loaded" entries. Type 2 earns 4.0 / 1000, and type 4
            // earns 8.0 / 1000 plus a reward.
            assertEquals(listOf("Shown") + events + "Closed", controller.events.drop(2))
        }
    }
}
