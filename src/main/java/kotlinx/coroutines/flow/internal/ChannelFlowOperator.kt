package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.newCoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Base for operators that perform some function on an underlying flow.
 */
internal abstract class ChannelFlowOperator<S, T>(
    @JvmField val d: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {
    // Collects the upstream flow into the given collector
    abstract suspend fun k(collector: FlowCollector<T>)

    /**
     * The channel-free fast path applies only when capacity is -3. Every other capacity buffers
     * through ChannelFlow.
     */
    override suspend fun collect(collector: FlowCollector<T>) {
        // fast path: only taken when capacity == -3
        if (capacity == -3) {
            val collectContext = coroutineContext
            // Merges this operator's context onto the collector's context.
            val newContext = collectContext.newCoroutineContext(context)
            // #1: If there is no need to switch the context -- collect right away, no channel
            if (newContext == collectContext) {
                // Same context: the upstream runs directly in the caller's coroutine with no
                // buffering.
                k(collector)
                return
            }
            // #2: if there is no need to switch dispatchers -- collect in the new context without dispatching
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor]) {
                // Same interceptor: only non-dispatcher elements differ, so the context is
                // switched without dispatching.
                collectWithContextUndispatched(collector, newContext)
                return
            }
        }
        // slow path: fall back to ChannelFlow
        super.collect(collector)
    }

    // Collects the upstream flow into the producer scope
    override suspend fun c(scope: ProducerScope<T>) {
        // Each upstream value is sent into the producer's channel.
        k(SendingCollector(scope))
    }

    suspend fun collectWithContextUndispatched(
        collector: FlowCollector<T>,
        newContext: CoroutineContext
    ) {
        // Emissions to the downstream collector run back in the collector's original context.
        val originalContextCollector = withUndispatchedContextCollector(collector, coroutineContext)
        withContextUndispatched(newContext, originalContextCollector) { k(it) }
    }

    override fun toString(): String = "$d -> ${super.toString()}"
}
