/*
 * Runs one banner unit through a full auction against the stubbed exchange and SDK, then prints
 * the bid, the markup and the view size.
 */
package com.velvovik

import com.cleversolutions.ads.AdSize
import com.velvovik.adapters.yandex.*
import com.velvovik.internal.bidding.BiddingManager
import com.velvovik.mediation.MediationInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

/** An app's part: a banner is won and shown. */
@RunWith(RobolectricTestRunner::class)
class BannerExample {
    @Test
    fun run() {
        val unit = YandexBiddingUnit(1, MediationInfo("Yandex", "Yandex"), "R-M-7", "example-ssp")
        val manager = BiddingManager(AdSize(320, 50), arrayOf(unit))
        manager.start(RuntimeEnvironment.getApplication())
        // await idles the main looper, which is where the SDK stub delivers its load.
        await { "Loaded" in manager.controller.events }
        val view = (manager.controller.agent as YandexBannerAgent).getView()!!
        println("Bid price: ${unit.cpm}\nMarkup: ${unit.getAdMarkup()}\nLoaded view: $view ${view.layoutParams.width}x${view.layoutParams.height}")
        // Attaching the view lets the stub banner report its impression; the billing call is
        // awaited next.
        activity().setContentView(view)
        await { calls("billing").isNotEmpty() }
        println("Billing call: ${calls("billing").single()}")
    }
}
