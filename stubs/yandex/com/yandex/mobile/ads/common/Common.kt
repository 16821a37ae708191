// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves. A load needs an ad unit id
// and bidding data ("price:signal"); an impression earns price / 1000.
package com.yandex.mobile.ads.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.yandex.mobile.ads.banner.BannerAdSize

enum class AdType { BANNER, INTERSTITIAL, REWARDED, NATIVE, APP_OPEN_AD, UNKNOWN }

class AdRequestError(val code: Int, val description: String)

class ImpressionData(val rawData: String)

class AdRequest(val biddingData: String?, val parameters: Map<String, String>)

class BidderTokenRequestConfiguration(val adType: AdType) {
    var parameters = mapOf<String, String>()
    var size: BannerAdSize? = null

    class Builder(adType: AdType) {
        private val config = BidderTokenRequestConfiguration(adType)
        fun setParameters(parameters: Map<String, String>) = apply { config.parameters = parameters }
        fun setBannerAdSize(size: BannerAdSize) = apply { config.size = size }
        fun build() = config
    }
}

interface BidderTokenLoadListener {
    fun onBidderTokenLoaded(bidderToken: String)
    fun onBidderTokenFailedToLoad(failureReason: String)
}

object BidderTokenLoader {
    /**
     * This stub joins the ad type, size and parameters into a readable token, unlike the Yandex
     * SDK, which returns an opaque bidder token.
     */
    fun loadBidderToken(context: Context, config: BidderTokenRequestConfiguration, listener: BidderTokenLoadListener) = onMain {
        val size = config.size?.run { "${width}x$height" }
        if (config.adType == AdType.UNKNOWN) listener.onBidderTokenFailedToLoad("Unknown ad type")
        else listener.onBidderTokenLoaded(listOfNotNull(config.adType, size, config.parameters).joinToString(";"))
    }
}

internal fun onMain(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

internal fun load(adUnitId: String?, request: AdRequest, failed: (AdRequestError) -> Unit, loaded: () -> Unit) = onMain {
    if (adUnitId.isNullOrEmpty() || request.biddingData.isNullOrEmpty()) {
        failed(AdRequestError(2, "Invalid request: no ad unit id or bidding data"))
    } else loaded()
}

internal fun impressionOf(request: AdRequest) =
    ImpressionData("{\"revenueUSD\":${(request.biddingData?.substringBefore(':')?.toDoubleOrNull() ?: 0.0) / 1000}}")
