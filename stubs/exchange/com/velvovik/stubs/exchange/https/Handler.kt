// Stand-in for the ad exchange, for the tests and the example: it answers and records every https
// call. A POST with a signal for a banner, interstitial or rewarded ad gets a bid, any other 204.
package com.velvovik.stubs.exchange.https

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList

class Handler : URLStreamHandler() {
    override fun openConnection(url: URL): HttpURLConnection = object : HttpURLConnection(url) {
        private val sent = ByteArrayOutputStream()
        private val answer by lazy { answer(url, method, sent.toString()) }

        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getOutputStream() = sent
        override fun getResponseCode() = if (answer == null) 204 else 200
        override fun getInputStream() = answer!!.byteInputStream()
    }

    companion object {
        /** "METHOD url body" of each call, shared with Robolectric's copy of this class. */
        val calls get() = System.getProperties().computeIfAbsent("exchange") { CopyOnWriteArrayList<String>() } as MutableList<String>

        private fun answer(url: URL, method: String, body: String): String? {
            calls.add("$method $url $body")
            if (method != "POST") return ""
            val request = JSONObject(body)
            val imp = request.getJSONArray("imp").getJSONObject(0)
            val signal = request.getJSONObject("user").optJSONArray("data")?.optJSONObject(0)
                ?.optJSONArray("segment")?.optJSONObject(0)?.optString("signal")
            val price = when (imp.getJSONObject("ext")["ad_type"]) {
                "banner" -> imp.getJSONObject("banner").run { optInt("w") * optInt("h") / 32000.0 }
                "interstitial" -> 4.0
                "rewarded" -> 8.0
                else -> 0.0
            }
            if (price == 0.0 || signal.isNullOrEmpty() || url.path != "/openbidding") return null
            val notice = "https://${url.host}/notice?imp=${imp["tagid"]}&price=\${AUCTION_PRICE}&event="
            return """{"seatbid":[{"bid":[{"impid":"${imp["id"]}","price":$price,"burl":"${notice}billing","nurl":"${notice}win",
                "lurl":"${notice}loss","ext":{"signaldata":${JSONObject.quote("$price:$signal")}}}]}]}"""
        }
    }
}
