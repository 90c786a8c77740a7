/*
 * Adds handleCharge to the generic callback, so one listener passed to Britezo_SDKAndroid.login
 * receives both login and charge results.
 */
package com.britezo.sdk.business

import com.britezo.sdk.business.charge.Britezo_DataCharge
import com.britezo.sdk.business.login.Britezo_DataLogin

interface Britezo_SDKCallbackLogin: Britezo_SDKCallback<Britezo_DataLogin> {
    fun handleCharge(ret: Int, msg: String, data: Britezo_DataCharge?)
}
