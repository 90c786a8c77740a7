/*
 * Supplies the listeners and queued handlers to register; the list of listeners is empty by
 * default.
 */
package com.britezo.sdk.common.event

interface EventProvider {
    val listeners: List<EventListener<*>>
        get() = emptyList()
    val handlers: List<QueuedEventHandler<*, *>>
}
