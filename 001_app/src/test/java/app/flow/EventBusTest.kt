/*
 * Checks that blocks sent through SenderLauncher onto one EventBus run in send order, and that a
 * block that throws is skipped without stopping those after it.
 */
package app.flow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class EventBusTest {
    @Test
    fun eventsRunInTheOrderSentAndOneThatThrowsStopsNoOther() {
        val bus = EventBus()
        val ran = Collections.synchronizedList(mutableListOf<Int>())
        val done = CountDownLatch(1)
        // Sent from a coroutine on the default dispatcher, as an app's background work does.
        runBlocking(Dispatchers.Default) {
            // Block 10 throws; the other 199 append their own index.
            for (i in 0 until 200) SenderLauncher(bus, CallbackPair { if (i == 10) throw IllegalStateException() else ran.add(i) }).launch()
            SenderLauncher(bus, CallbackPair { done.countDown() }).launch()
        }
        // The last block only counts down the latch, so its release shows that every earlier block
        // has run.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals((0 until 200).filter { it != 10 }, ran)
    }
}
