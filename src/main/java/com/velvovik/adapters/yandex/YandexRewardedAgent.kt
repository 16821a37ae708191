/*
 * Reuses the interstitial flow with a RewardedAd. As a RewardedAdEventListener it also receives
 * onRewarded, which it records as a "Reward" event and ignores the reward's contents.
 */
package com.velvovik.adapters.yandex

import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

internal class YandexRewardedAgent(
    placement: String,
    adMarkup: String?,
    billingUrl: String?
) : YandexInterstitialAgent(placement, adMarkup, billingUrl), RewardedAdEventListener {

    override fun createAd(): InterstitialAd = RewardedAd(getContext())

    override fun onRewarded(reward: Reward) {
        event("Reward")
    }
}
