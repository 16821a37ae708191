/*
 * Bids for a Yandex placement. bid loads a bidder token from the SDK, then on CASHandler builds a
 * JSON bid body around that token and posts it to the exchange for the configured SSP id. A won
 * notice stores a billing URL. initAgent passes that URL, together with the bid's ext.signaldata
 * markup, to a banner, interstitial or rewarded agent, so the notice must come before initAgent
 * for billing to reach the agent.
 */
package com.velvovik.adapters.yandex

import android.content.Context
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.common.AdType
import com.yandex.mobile.ads.common.BidderTokenLoadListener
import com.yandex.mobile.ads.common.BidderTokenLoader
import com.yandex.mobile.ads.common.BidderTokenRequestConfiguration
import org.json.JSONException

internal class YandexBiddingUnit(
    type: Int,
    data: MediationInfo,
    placementId: String,
    private val sspId: String
) : BiddingUnit(type, data, placementId) {

    override fun getAdMarkup() = getBid()?.obj?.optJSONObject("ext")?.optString("signaldata")

    override fun bid(request: BidRequest) {
        // Cleared each round so a URL from an earlier win cannot reach a later agent.
        billingUrl = null
        // Without an SSP id the bid fails at once and no token is requested.
        if (sspId.isEmpty()) {
            onRequestFailed("Endpoint is not configured properly", 6, -1)
            return
        }
        val context = request.context
        BidderTokenLoader.loadBidderToken(context, createTokenRequestConfig(context, request.adSize), object : BidderTokenLoadListener {
            override fun onBidderTokenFailedToLoad(failureReason: String) {
                // Both token callbacks are re-posted through CASHandler instead of acting inside
                // the SDK callback.
                CASHandler.post {
                    onRequestFailed(failureReason, 0, -1)
                }
            }

            override fun onBidderTokenLoaded(bidderToken: String) {
                CASHandler.post {
                    buildBidRequest(request, bidderToken)
                }
            }
        })
    }

    private fun buildBidRequest(request: BidRequest, signal: String) {
        val body = request.createBody(1)
        request.createImp(getPlacementId(), null, null, body)
        // Example: type 4 writes ad_type "rewarded", instl 1 and rwdd 1; type 2 writes
        // "interstitial", instl 1 and rwdd 0; unknown codes write an empty ad_type.
        body.key("ext").`object`().key("ad_type").value(
            when (type) {
                1 -> "banner"
                2 -> "interstitial"
                4 -> "rewarded"
                8 -> "native"
                64 -> "appopenad"
                else -> ""
            }
        )
        body.endObject()
        body.key("instl").value(
            if (type == 2 || type == 4) 1L else 0L
        )
        body.key("rwdd").value(
            if (type == 4) 1L else 0L
        )
        // Only type 1 gets a banner object, and it carries w and h only when the request has a
        // size.
        if (type == 1) {
            body.key("banner").`object`()
            val size = request.adSize
            if (size != null) {
                body.key("w").value(size.width)
                body.key("h").value(size.height)
            }
            body.endObject()
        }
        request.endImp(body)
        request.createApp("", "", body).endObject()
        request.createUser(body)
        // The token goes in data[0].segment[0].signal; the closing calls below must stay balanced
        // with every opening for toString to give valid JSON.
        body.key("data").array().`object`().key("segment").array().`object`().key("signal").value(signal)
        body.endObject()
        body.endArray().endObject()
        body.endArray()
        body.endObject()
        body.endObject()

        try {
            processPOSTRequest("https://mobile.yandexadexchange.net/openbidding?ssp-id=$sspId", body.toString())
        } catch (e: Throwable) {
            onRequestFailed(e.toString(), 0, -1)
        }
    }

    private var billingUrl: String? = null

    override fun initAgent(): MediationAgent {
        // Throws if there is no bid or no ext object; only types 1, 2 and 4 get an agent, and
        // other codes throw NotImplementedError.
        val adMarkup = getAdMarkup()!!

        return when (type) {
            1 -> YandexBannerAgent(getPlacementId(), adMarkup, billingUrl)
            2 -> YandexInterstitialAgent(getPlacementId(), adMarkup, billingUrl)
            4 -> YandexRewardedAgent(getPlacementId(), adMarkup, billingUrl)
            else -> throw NotImplementedError()
        }
    }

    private fun createTokenRequestConfig(context: Context, size: AdSize?): BidderTokenRequestConfiguration {
        val adType = resolveAdType()
        return BidderTokenRequestConfiguration.Builder(adType)
            .setParameters(YandexUtils.createParameters())
            .apply {
                // A banner size is sent only for banner type with a known size, as a fixed size,
                // while the agent later asks for an inline size.
                if (size != null && adType == AdType.BANNER) {
                    setBannerAdSize(BannerAdSize.fixedSize(context, size.width, size.height))
                }
            }.build()
    }

    private fun resolveAdType(): AdType {
        return when (type) {
            1 -> AdType.BANNER
            2 -> AdType.INTERSTITIAL
            4 -> AdType.REWARDED
            64 -> AdType.APP_OPEN_AD
            8 -> AdType.NATIVE
            else -> AdType.UNKNOWN
        }
    }

    @Throws(JSONException::class)
    override fun sendNotice(notice: AuctionNotice) {
        // A win records the billing URL at the notice price and a loss expires the bid; the parent
        // sees the notice either way.
        if (notice.isWon) {
            billingUrl = getBid()?.createBillingUrl(notice.price)
        } else {
            setExpireBid()
        }
        super.sendNotice(notice)
    }
}
