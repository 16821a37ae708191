/*
 * Runs one bidding round for a manager. Each run walks the units in the manager's sort order and
 * stops at the first that needs waiting: one already loading, one just started on the shared
 * BidRequestFlow, or one waiting for its adapter to initialize. Initialization calls back through
 * onMediationInitialized, which posts this task again to resume the walk. Only a walk that gets
 * past every unit finishes the round, and only while the manager still holds this task as its
 * requestTask.
 */
package com.velvovik.internal.bidding

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.WeakReferenceHolder
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInitListener
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference

internal class BiddingFlowTask(
    manager: BiddingManager,
    context: Context
) : Runnable, MediationInitListener {

    @JvmField
    val flow = BidRequestFlow(context, manager.adSize)

    /**
     * Sorted once at construction with the manager as comparator; each run walks this same array.
     */
    @JvmField
    val units = manager.getUnits().sortedArrayWith(manager)

    @JvmField
    val requestLog = StringBuilder()

    /**
     * Held weakly so a pending task does not keep the manager alive; run returns quietly once it
     * is gone.
     */
    @JvmField
    val managerRef = WeakReferenceHolder(WeakReference(manager))

    init {
        for (unit in units) {
            // Units with status code 41 keep their error text but get zeros for the other two
            // setErrorDelay arguments.
            if (unit.statusCode == 41) {
                unit.setErrorDelay(unit.error, 0, 0)
            }
        }
    }

    override fun onMediationInitialized(adapter: MediationAdapter) {
        CASHandler.post(this)
    }

    override fun run() {
        val manager = managerRef.reference?.get() as BiddingManager? ?: return
        if (ServiceLocator.shouldPostpone(this)) {
            if (ServiceLocator.verboseLog) BiddingLog.println(manager.getLogTag(), ": Flow was postponed", Log.VERBOSE, "CAS.AI")
            return
        }
        if (flow.isActive) {
            if (ServiceLocator.verboseLog) BiddingLog.println(manager.getLogTag(), ": Flow is already running", Log.VERBOSE, "CAS.AI")
            return
        }
        if (ServiceLocator.verboseLog) {
            requestLog.clear().append("Flow state").append('\n')
        }
        for (unit in units) {
            when {
                // A unit still loading ends this run without finishing the round.
                unit.statusCode == 2 -> {
                    if (ServiceLocator.verboseLog) Log.println(
                        Log.VERBOSE, "CAS.AI",
                        manager.getLogTag() + " [" + unit.networkInfo.identifier + "] Loading"
                    )
                    return
                }
                !unit.isRequestAllowed -> {
                    if (unit.error.isEmpty()) {
                        logUnit(unit, "Penalty")
                    } else {
                        logUnit(unit, unit.error)
                    }
                }
                // A cached, unexpired bid reports its cpm to the controller, and the walk goes on
                // to the next unit.
                unit.isAdCachedAndNotExpired -> {
                    logUnit(unit, "Received")
                    (managerRef.reference?.get() as BiddingManager?)?.controller?.onBidReceived(unit.cpm)
                }
                else -> {
                    try {
                        val adapter = ServiceLocator.adapters.findAdapter(unit.network)
                        if (adapter == null) {
                            unit.error = "Adapter not found"
                            logUnit(unit, unit.error)
                        } else {
                            if (adapter.isInitialized) {
                                if (ServiceLocator.verboseLog) {
                                    Log.println(
                                        Log.VERBOSE, "CAS.AI",
                                        manager.getLogTag() + " [" + unit.networkInfo.identifier + "] Begin request"
                                    )
                                }

                                unit.setManager(manager)
                                // Only one unit is requested per run, with the controller's
                                // timeout.
                                flow.beginRequest(unit, manager.controller.requestTimeout)
                                return
                            }
                            val error = adapter.errorMessage
                            if (error == null) {
                                if (ServiceLocator.verboseLog) {
                                    Log.println(
                                        Log.VERBOSE, "CAS.AI",
                                        manager.getLogTag() + " [" + unit.networkInfo.identifier + "] Wait of network initialization"
                                    )
                                }
                                unit.error = "Initialize"
                                // The unit waits with status 1 and error "Initialize" while the
                                // adapter starts with this task as listener.
                                unit.setStatusCode(1)
                                adapter.initialize(this)
                                return
                            } else {
                                // An init error is stored on the unit and the walk moves on.
                                logUnit(unit, "Init error: $error")
                                unit.error = error
                            }
                        }
                    } catch (e: ActivityNotFoundException) {
                        unit.onRequestFailed("Required Activity context", 0, 5000)
                    } catch (e: Throwable) {
                        unit.onRequestFailed(e.toString(), 0, 360000)
                    } finally {
                        // Runs for every unit reaching this branch, including the returns after
                        // beginning a request or starting initialization.
                        manager.controller.onUnitProcessed(unit, 1)
                    }
                }
            }
        }
        if (ServiceLocator.verboseLog) {
            Log.println(Log.VERBOSE, "CAS.AI", manager.getLogTag() + ": " + requestLog.toString())
            requestLog.clear()
        }
        // A task no longer held as the manager's requestTask only logs the mismatch and does not
        // notify the controller.
        if (this === manager.requestTask) {
            manager.requestTask = null
            manager.controller.onFlowFinished()
        } else if (ServiceLocator.verboseLog) {
            BiddingLog.println(manager.getLogTag(), ": Request Task mismatch", Log.VERBOSE, "CAS.AI")
        }
    }

    /**
     * Appends one tree-style line per unit, only when verbose logging is on; run prints and clears
     * the log after a full walk.
     */
    fun logUnit(unit: BiddingUnit, message: String) {
        if (ServiceLocator.verboseLog) {
            requestLog.apply {
                append("├── ")
                append(unit.networkInfo.identifier)
                append(": ")
                append(message)
                append('\n')
            }
        }
    }

}
