// Stand-in for the Yandex Mobile Ads SDK's rewarded ad: an interstitial ad that rewards.
package com.yandex.mobile.ads.rewarded

import android.content.Context
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

interface RewardedAdEventListener : InterstitialAdEventListener {
    fun onRewarded(reward: Reward)
}

class Reward

class RewardedAd(context: Context) : InterstitialAd(context) {
    override fun onShown() {
        (listener as? RewardedAdEventListener)?.onRewarded(Reward())
    }
}
