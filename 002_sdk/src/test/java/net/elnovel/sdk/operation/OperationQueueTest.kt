package net.elnovel.sdk.operation

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class OperationQueueTest {
    @Test
    fun cancelPendingDropsQueuedOperationsUpToItsMarker() {
        // One thread, so the operations reach the queue in the order they are added.
        val queue = OperationQueue(CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher()))
        val ran = Collections.synchronizedList(mutableListOf<String>())
        val release = CompletableDeferred<Unit>()
        val started = CountDownLatch(1)
        val done = CountDownLatch(1)
        queue.addOperation(OperationCallbacks { started.countDown(); release.await(); ran.add("running") })
        started.await(10, TimeUnit.SECONDS)
        queue.addOperation(OperationCallbacks { ran.add("queued1") })
        queue.addOperation(OperationCallbacks { ran.add("queued2") })
        queue.cancelPending()
        queue.addOperation(OperationCallbacks { ran.add("after"); done.countDown() })
        release.complete(Unit)
        done.await(10, TimeUnit.SECONDS)
        assertEquals(listOf("running", "after"), ran)
    }
}
