/*
 * A callback Java code implements; handle receives a return code, a message and a typed payload.
 */
package com.britezo.sdk.business

interface Britezo_SDKCallback<T> {
    fun handle(ret: Int, msg: String, data: T)
}
