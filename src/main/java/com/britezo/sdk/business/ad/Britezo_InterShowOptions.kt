/*
 * Carries one show option, skipLoading, which is false unless set.
 */
package com.britezo.sdk.business.ad

data class Britezo_InterShowOptions(val skipLoading: Boolean = false)
