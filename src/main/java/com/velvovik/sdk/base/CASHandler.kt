/*
 * Offers two posting targets: a single background "Bidding" thread, which runs tasks one at a time
 * in order, and the main looper.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

object CASHandler {
    private val handler = Handler(HandlerThread("Bidding").apply { start() }.looper)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun post(task: Runnable) = handler.post(task)

    fun postDelayed(task: Runnable, delay: Long) = handler.postDelayed(task, delay)

    fun main(task: Runnable) = mainHandler.post(task)
}
