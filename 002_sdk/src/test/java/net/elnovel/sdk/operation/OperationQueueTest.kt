package net.elnovel.sdk.operation

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class OperationQueueTest {
    @Test
    fun cancelPendingDropsQueuedOperationsUpToItsMarker() {
        val queue = OperationQueue()
        val ran = Collections.synchronizedList(mutableListOf<String>())
        val release = CompletableDeferred<Unit>()
        val started = CountDownLatch(1)
        val done = CountDownLatch(1)
        // The first operation signals that it has started and then waits for release, holding the
        // queue so the next two stay pending.
        queue.addOperation(OperationCallbacks { started.countDown(); release.await(); ran.add("running") })
        // Waiting here ensures the first operation is already running before the others are
        // queued.
        started.await(10, TimeUnit.SECONDS)
        queue.addOperation(OperationCallbacks { ran.add("queued1") })
        queue.addOperation(OperationCallbacks { ran.add("queued2") })
        // Drops queued1 and queued2 only; the first operation is mid-run and is left to finish.
        queue.cancelPending()
        queue.addOperation(OperationCallbacks { ran.add("after"); done.countDown() })
        // Releasing the first operation lets the queue move on to after.
        release.complete(Unit)
        done.await(10, TimeUnit.SECONDS)
        assertEquals(listOf("running", "after"), ran)
    }

    @Test
    fun operationsRunInTheOrderAddedAndOneThatThrowsStopsNoOther() {
        val queue = OperationQueue()
        val ran = Collections.synchronizedList(mutableListOf<Int>())
        val done = CountDownLatch(1)
        // Added from a coroutine on the default dispatcher, as an app's background work does.
        runBlocking(Dispatchers.Default) {
            for (i in 0 until 200) queue.addOperation(OperationCallbacks { if (i == 10) throw IllegalStateException() else ran.add(i) })
            queue.addOperation(OperationCallbacks { done.countDown() })
        }
        // The latch opens only when the last operation runs, so ran is complete by the time of the
        // check.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals((0 until 200).filter { it != 10 }, ran)
    }
}
