/*
 * Gives handlers and listeners access to the shared event queue.
 */
package com.britezo.sdk.common.event

data class EventHandlerContext(val eventQueue: EventQueue)
