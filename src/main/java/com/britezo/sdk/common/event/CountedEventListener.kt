/*
 * A listener that removes its event from the queue once it has been delivered counter times.
 */
package com.britezo.sdk.common.event

class CountedEventListener<T>(
    event: Int, func: (event: Int, data: T, ctx: EventHandlerContext) -> Unit, counter: Int
) : EventListener<T>(func) {
    private var remaining = counter

    init {
        addEvents(event)
    }

    override fun handle(event: Int, data: Any?, context: EventHandlerContext) {
        remaining--
        val done = remaining == 0
        if (done) {
            //如果已经达到最大数量,则移除
            context.eventQueue.remove(event)
        }
        // On the final delivery func receives -1 instead of the event number; for example, counter
        // 2 gives the event first, then -1.
        super.handle(if (done) -1 else event, data, context)
    }
}
