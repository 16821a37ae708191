/*
 * Holds one bidder's state and its traffic with the exchange. processPOSTRequest posts the request
 * JSON and keeps the first bid for 30 minutes. It maps each outcome to a status, an error text and
 * a retry penalty, and reposts the manager's flow task when an answer ends a load. Notices and
 * billing go out as GET calls.
 */
package com.velvovik.mediation.bidding

import com.velvovik.internal.bidding.BiddingManager
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.sdk.base.CASHandler
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class AuctionNotice(val isWon: Boolean, val price: Double)

class BidResponse(val obj: JSONObject) {
    fun createBillingUrl(price: Double) = createUrl("burl", price)

    /**
     * A missing or empty URL gives null; "${AUCTION_PRICE}" becomes the price, so a price of 0.5
     * yields "price=0.5".
     */
    fun createUrl(key: String, price: Double) = obj.optString(key).ifEmpty { null }?.replace("\${AUCTION_PRICE}", "$price")
}

/**
 * Reading responseCode sends the request; any failure stays inside the Result.
 */
internal fun sendGET(url: String) = runCatching { (URL(url).openConnection() as HttpURLConnection).responseCode }

/** Status: 0 idle, 1 waits for its network, 2 loading, 3 holds a bid, 4 failed, 41 lost. */
abstract class BiddingUnit(val type: Int, val networkInfo: MediationInfo, private val placementId: String) {
    @Volatile
    private var status = 0
    private var penaltyUntil = 0L
    private var expiresAt = 0L
    private var bid: BidResponse? = null
    private var manager: BiddingManager? = null

    var error = ""
    val statusCode get() = status
    val network get() = networkInfo.network
    val cpm get() = bid?.obj?.optDouble("price") ?: 0.0
    val isRequestAllowed get() = System.currentTimeMillis() >= penaltyUntil
    /**
     * setExpireBid zeroes expiresAt but keeps the bid, so this turns false while getBid still
     * returns the bid.
     */
    val isAdCachedAndNotExpired get() = bid != null && System.currentTimeMillis() < expiresAt

    fun getPlacementId() = placementId

    fun getBid() = bid

    fun setStatusCode(code: Int) {
        status = code
    }

    fun setManager(manager: BiddingManager) {
        this.manager = manager
    }

    abstract fun getAdMarkup(): String?

    abstract fun bid(request: BidRequest)

    abstract fun initAgent(): MediationAgent

    /** A delay of -1 takes the default penalty. */
    fun setErrorDelay(error: String, code: Int, delay: Long) {
        this.error = error
        status = code
        // Example: a delay of 0 allows a request at once, while -1 blocks requests for 60 s.
        penaltyUntil = System.currentTimeMillis() + if (delay < 0) 60_000 else delay
    }

    /**
     * The status is always 4, and the code only goes into the text, so ("No bid", 3, -1) gives "No
     * bid (3)".
     */
    fun onRequestFailed(message: String, code: Int, delay: Long) = answered { setErrorDelay("$message ($code)", 4, delay) }

    fun setExpireBid() {
        expiresAt = 0
        setErrorDelay("Lost", 41, -1)
    }

    open fun sendNotice(notice: AuctionNotice) {
        bid?.createUrl(if (notice.isWon) "nurl" else "lurl", notice.price)?.let { sendGET(it) }
    }

    fun processPOSTRequest(url: String, body: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        val code = connection.responseCode
        // Only the first bid of the first seatbid counts.
        val answer = if (code != 200) null else JSONObject(connection.inputStream.reader().readText())
            .optJSONArray("seatbid")?.optJSONObject(0)?.optJSONArray("bid")?.optJSONObject(0)
        when {
            answer != null -> answered {
                bid = BidResponse(answer)
                expiresAt = System.currentTimeMillis() + 1_800_000
                setErrorDelay("", 3, 0)
            }
            // A 200 without a bid is treated like a 204.
            code == 200 || code == 204 -> onRequestFailed("No bid", 3, -1)
            else -> onRequestFailed("Response code $code", 0, -1)
        }
    }

    private fun answered(change: () -> Unit) {
        // The status is read before change rewrites it. Only an answer to a load reposts the flow,
        // so a reply that arrives after the timeout has failed the unit stores its result without
        // another post.
        val loading = status == 2
        change()
        if (loading) manager?.requestTask?.let { CASHandler.post(it) }
    }
}
