package com.velvovik

import com.cleversolutions.ads.AdSize
import com.velvovik.adapters.yandex.YandexBannerAgent
import com.velvovik.internal.bidding.BiddingManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

/** An app's part: a banner is won and shown. */
@RunWith(RobolectricTestRunner::class)
class BannerExample {
    @Test
    fun run() {
        val unit = unit(1)
        val manager = BiddingManager(AdSize(320, 50), arrayOf(unit))
        manager.start(RuntimeEnvironment.getApplication())
        await { "Loaded" in manager.controller.events }
        val view = (manager.controller.agent as YandexBannerAgent).getView()!!
        println("Bid price: ${unit.cpm}\nMarkup: ${unit.getAdMarkup()}\nLoaded view: $view ${view.layoutParams.width}x${view.layoutParams.height}")
        activity().setContentView(view)
        await { calls("billing").isNotEmpty() }
        println("Billing call: ${calls("billing").single()}")
    }
}
