/*
 * Wraps a weak reference, possibly null, in a read-only field.
 */
package com.velvovik.internal

import java.lang.ref.WeakReference

class WeakReferenceHolder(val reference: WeakReference<*>?)
