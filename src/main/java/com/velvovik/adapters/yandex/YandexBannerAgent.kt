/*
 * Adapts a Yandex BannerAdView to the mediation banner agent. Each request replaces the held view
 * with a new one sized from getSize, sets this agent as its event listener, and loads a request
 * built from the optional bid markup. SDK callbacks then come back here, and failures and
 * impressions are passed to YandexUtils.
 */
package com.velvovik.adapters.yandex

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

internal class YandexBannerAgent(
    placement: String,
    private val adMarkup: String? = null,
    private val billingUrl: String? = null
) : MediationBannerAgent(placement), BannerAdEventListener {

    private var view: BannerAdView? = null

    override fun getView() = view

    fun setView(value: BannerAdView?) {
        view = value
    }

    init {
        isWaitForPayments = true
    }

    override fun disposeAd() {
        super.disposeAd()
        // The parent cleanup runs first, then the current view is destroyed through
        // destroyMainThread and dropped, so getView returns null afterwards.
        destroyMainThread(getView())
        setView(null)
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        YandexUtils.handleLoadError(this, error)
    }

    override fun onImpression(data: ImpressionData?) {
        // billingUrl is null unless a won auction supplied one; billing is tracked before the
        // impression is reported.
        YandexUtils.trackBilling(billingUrl)
        YandexUtils.handleImpression(this, data)
    }

    override fun onLeftApplication() {
    }

    override fun onReturnedToApplication() {
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is BannerAdView) {
            target.setBannerAdEventListener(null)
            target.destroy()
        }
    }

    override fun onAdLoaded() {
        // Layout params are reapplied before the parent is told of the load.
        getView()?.layoutParams = createAdaptiveLayout()
        super.onAdLoaded()
    }

    override fun onRequestMainThread() {
        // The previous view is released first; a failure while destroying it is only logged, so it
        // cannot stop the new request.
        getView()?.let {
            try {
                it.setBannerAdEventListener(null)
                it.destroy()
            } catch (e: Throwable) {
                warning("Destroy view: $e")
            }
        }
        setView(null)

        val context = getContext()
        val bannerView = BannerAdView(context)
        bannerView.visibility = View.VISIBLE
        // If visibility does not read back as VISIBLE right after being set, the request throws
        // before the view is stored.
        if (bannerView.visibility != View.VISIBLE) {
            throw Error("Ad blocked by OS")
        }
        setView(bannerView)

        bannerView.setAdUnitId(getPlacementId())
        bannerView.setAdSize(
            BannerAdSize.inlineSize(
                context,
                getSize().width,
                getSize().height
            )
        )
        bannerView.setBannerAdEventListener(this)
        bannerView.layoutParams = createAdaptiveLayout()

        bannerView.loadAd(YandexUtils.createAdRequest(adMarkup))
    }

    override fun requestAd() {
        requestMainThread()
    }
}
