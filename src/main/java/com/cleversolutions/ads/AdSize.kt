/*
 * Ad width and height in dp; banner agents scale them by density.
 */
package com.cleversolutions.ads

data class AdSize(val width: Int, val height: Int)
