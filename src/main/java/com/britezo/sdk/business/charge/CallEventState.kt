/*
 * Pairs a call event code with an atomic flag recording whether it was consumed.
 */
package com.britezo.sdk.business.charge

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic

internal class CallEventState(val callEvent: Int) {
	val consumed: AtomicBoolean = atomic(false)
}
