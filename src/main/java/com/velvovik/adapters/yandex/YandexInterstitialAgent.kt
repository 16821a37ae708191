/*
 * Runs a Yandex interstitial for a won bid. requestAd hops to the main thread, where a fresh SDK
 * ad gets the placement as its unit id, this agent as its listener and the bid markup as its
 * bidding data. The SDK's callbacks come back as controller events, with onAdLoaded and onAdShown
 * served by MediationAgent's own methods. Payments are awaited because onImpression carries the
 * revenue and fires the billing URL.
 */
package com.velvovik.adapters.yandex

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

internal open class YandexInterstitialAgent(
    placement: String,
    private val adMarkup: String?,
    private val billingUrl: String?
) : MediationAgent(placement), InterstitialAdEventListener {

    private var ad: InterstitialAd? = null

    init {
        isWaitForPayments = true
    }

    override fun requestAd() {
        requestMainThread()
    }

    open fun createAd() = InterstitialAd(getContext())

    override fun onRequestMainThread() {
        ad = createAd().apply {
            adUnitId = getPlacementId()
            setInterstitialAdEventListener(this@YandexInterstitialAgent)
            loadAd(YandexUtils.createAdRequest(adMarkup))
        }
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        YandexUtils.handleLoadError(this, error)
    }

    fun showAd(activity: Activity) {
        ad?.show(activity)
    }

    override fun onImpression(data: ImpressionData?) {
        YandexUtils.trackBilling(billingUrl)
        YandexUtils.handleImpression(this, data)
    }

    override fun onAdDismissed() {
        event("Closed")
    }

    /**
     * Clearing the controller first means any event from a late callback is dropped.
     */
    override fun disposeAd() {
        super.disposeAd()
        ad?.destroy()
        ad = null
    }
}
