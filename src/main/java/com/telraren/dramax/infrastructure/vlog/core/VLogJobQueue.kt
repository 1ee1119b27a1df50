/*
 * Runs submitted suspend blocks strictly one after another. launchJob creates each block as a lazy
 * coroutine in a MainScope and queues it in an unlimited channel. A single collector on the given
 * dispatcher joins each job, which starts it and waits for it before taking the next.
 */
package com.telraren.dramax.infrastructure.vlog.core

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class VLogJobQueue(dispatcher: CoroutineDispatcher = Dispatchers.Default) {
    private val scope = MainScope()
    private val jobChannel = Channel<Job>(Channel.UNLIMITED)

    // Queued jobs are created lazily and joined in order, so they run one after another.
    init {
        scope.launch(dispatcher) {
            for (job in jobChannel) {
                job.join()
            }
        }
    }

    /**
     * The lock keeps channel order the same as creation order across threads. Blocks run on the
     * scope's main dispatcher unless context supplies another.
     */
    fun launchJob(context: CoroutineContext = EmptyCoroutineContext,
        block: suspend CoroutineScope.() -> Unit) {
        synchronized(this) {
            val job = scope.launch(context, CoroutineStart.LAZY, block)
            jobChannel.trySend(job)
        }
    }
}
