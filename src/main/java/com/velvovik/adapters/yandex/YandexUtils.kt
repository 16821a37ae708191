/*
 * Helpers shared by the Yandex agents: they build ad requests and turn SDK errors and impressions
 * into MediationAgent events.
 */
package com.velvovik.adapters.yandex

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.bidding.sendGET
import com.velvovik.sdk.base.CASHandler
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import org.json.JSONObject

internal object YandexUtils {
    fun createParameters() = mapOf("adapter_network_name" to "velvovik", "adapter_version" to "1.0")

    fun createAdRequest(adMarkup: String?) = AdRequest(adMarkup, createParameters())

    fun handleLoadError(agent: MediationAgent, error: AdRequestError) = agent.onAdFailedToLoad(error.description, error.code)

    /**
     * Revenue is the "revenueUSD" field of the raw JSON, or 0.0 when the data or the field is
     * absent; {"revenueUSD":5.0E-4} gives "Impression 5.0E-4".
     */
    fun handleImpression(agent: MediationAgent, data: ImpressionData?) =
        agent.onAdImpression(data?.rawData?.let { JSONObject(it).optDouble("revenueUSD", 0.0) } ?: 0.0)

    fun trackBilling(url: String?) {
        // The GET runs on the bidding thread, and its result is dropped.
        if (url != null) CASHandler.post { sendGET(url) }
    }
}
