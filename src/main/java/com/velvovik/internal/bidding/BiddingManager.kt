/*
 * Runs an auction among bidding units. start posts the flow task to the bidding thread, and units
 * answer through BidRequestFlow. onFlowFinished then ranks the live bids with the manager's
 * comparator, sends each bidder the clearing price and passes the winner's agent to requestAgent,
 * whose events land in the controller's list.
 */
package com.velvovik.internal.bidding

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import java.util.Vector

/**
 * Orders units highest bid first. A unit without a live bid counts as -1.0, so bids of 4.0 and 0.5
 * sort as 4.0, then 0.5, then that unit.
 */
class BiddingManager(val adSize: AdSize?, private val units: Array<out BiddingUnit>) : Comparator<BiddingUnit> {
    val controller = BiddingController(this)
    /**
     * Kept so that a unit answering while it loads can post the flow again.
     */
    internal var requestTask: BiddingFlowTask? = null
    lateinit var context: Context

    fun getUnits() = units

    fun getLogTag() = "Bidding"

    override fun compare(a: BiddingUnit, b: BiddingUnit) = bidOf(b).compareTo(bidOf(a))

    private fun bidOf(unit: BiddingUnit) = if (unit.isAdCachedAndNotExpired) unit.cpm else -1.0

    fun start(context: Context) {
        this.context = context
        ServiceLocator.context = context.applicationContext
        val task = BiddingFlowTask(this, context)
        requestTask = task
        CASHandler.post(task)
    }
}

class BiddingController(val manager: BiddingManager) {
    var requestTimeout = 5000L
    var agent: MediationAgent? = null

    val events = Vector<String>()

    fun onBidReceived(cpm: Double) = log(": Bid $cpm")

    fun onUnitProcessed(unit: BiddingUnit, count: Int) = log(" [${unit.networkInfo.identifier}] processed $count")

    /** The highest bid wins at the second price, or at its own when alone. */
    fun onFlowFinished() {
        val bids = manager.getUnits().filter { it.isAdCachedAndNotExpired }.sortedWith(manager)
        val winner = bids.firstOrNull()
        if (winner == null) {
            events.add("No fill")
            return
        }
        // Example: with bids of 4.0 and 0.5, the winner and the loser both get 0.5 in their
        // notices; a lone bid of 0.5 pays 0.5.
        val price = bids.getOrNull(1)?.cpm ?: winner.cpm
        for (unit in bids) unit.sendNotice(AuctionNotice(unit === winner, price))
        events.add("Won ${winner.networkInfo.identifier} at $price")
        requestAgent(winner.initAgent())
    }

    fun requestAgent(agent: MediationAgent) {
        // The controller must be set before requestAd, because getContext reads the context
        // through it.
        agent.controller = this
        this.agent = agent
        agent.requestAd()
    }

    private fun log(message: String) {
        if (ServiceLocator.verboseLog) BiddingLog.println(manager.getLogTag(), message, Log.VERBOSE, "Bidding")
    }
}

internal object BiddingLog {
    fun println(prefix: String, message: String, priority: Int, tag: String) = Log.println(priority, tag, prefix + message)
}

internal class BidRequestFlow(private val context: Context, private val adSize: AdSize?) {
    private var unit: BiddingUnit? = null
    val isActive get() = unit?.statusCode == 2

    fun beginRequest(unit: BiddingUnit, timeout: Long) {
        this.unit = unit
        // Status 2 marks the unit as loading. The delayed check fails it with the default penalty
        // only if it is still the current unit and still loading.
        unit.setStatusCode(2)
        CASHandler.postDelayed({
            if (this.unit === unit && unit.statusCode == 2) unit.onRequestFailed("Timeout", 2, -1)
        }, timeout)
        unit.bid(BidRequest(context, adSize))
    }
}
