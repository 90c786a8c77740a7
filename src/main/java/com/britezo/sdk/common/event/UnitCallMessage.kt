/*
 * A call message without a payload, with its data fixed to Unit.
 */
package com.britezo.sdk.common.event

class UnitCallMessage<R>(event: Int, callback: ((ret: Int, msg: String, data: R?) -> Unit)? = null) :
    CallMessage<Unit, R>(event, Unit, callback)
