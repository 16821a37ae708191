// Stand-in for the Yandex Mobile Ads SDK's banner: a grey view, its impression once attached.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.graphics.Color
import android.view.View
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.impressionOf
import com.yandex.mobile.ads.common.load

class BannerAdSize(val width: Int, val height: Int) {
    companion object {
        fun inlineSize(context: Context, width: Int, height: Int) = BannerAdSize(width, height)
        fun fixedSize(context: Context, width: Int, height: Int) = BannerAdSize(width, height)
    }
}

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onLeftApplication()
    fun onReturnedToApplication()
    fun onImpression(data: ImpressionData?)
}

class BannerAdView(context: Context) : View(context) {
    private var adUnitId: String? = null
    private var listener: BannerAdEventListener? = null
    private var impression: ImpressionData? = null

    fun setAdUnitId(id: String?) {
        adUnitId = id
    }

    fun setAdSize(size: BannerAdSize) {
        minimumHeight = size.height
    }

    fun setBannerAdEventListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    /**
     * Nothing is fetched here, unlike the Yandex SDK, which downloads the ad; a valid request just
     * greys the view and calls onAdLoaded.
     */
    fun loadAd(request: AdRequest) = load(adUnitId, request, { listener?.onAdFailedToLoad(it) }) {
        setBackgroundColor(Color.LTGRAY)
        impression = impressionOf(request)
        listener?.onAdLoaded()
        if (isAttachedToWindow) reportImpression()
    }

    fun destroy() {
        listener = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        reportImpression()
    }

    private fun reportImpression() {
        listener?.onImpression(impression ?: return)
        impression = null
    }
}
