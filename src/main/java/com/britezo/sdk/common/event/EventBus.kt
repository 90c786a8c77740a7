package com.britezo.sdk.common.event

/**
 * The SDK's one event bus: every part posts to, and registers on, this queue.
 */
object EventBus : EventQueue()
