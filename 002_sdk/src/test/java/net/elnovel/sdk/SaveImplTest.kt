/*
 * Walks SaveImpl through one file. Reading a missing file gives an empty list, and WriteStock
 * appends lines in order. ReadAndDelete removes a line matched regardless of case, and WriteCookie
 * replaces the whole content. deleteFile removes the file, and a null context reads as empty.
 */
package net.elnovel.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SaveImplTest {
    private val context = RuntimeEnvironment.getApplication()
    private val save = SaveImpl("test.log")

    @Test
    fun stockLinesAreAppendedReadAndDeleted() {
        assertEquals(emptyList<String>(), save.ReadStock(context))
        save.WriteStock(context, "a")
        save.WriteStock(context, "B")
        save.WriteStock(context, "c")
        assertEquals(listOf("a", "B", "c"), save.ReadStock(context))
        save.ReadAndDelete(context, "b")
        assertEquals(listOf("a", "c"), save.ReadStock(context))
        save.WriteCookie(context, "cookie")
        assertEquals(listOf("cookie"), save.ReadStock(context))
        save.deleteFile(context)
        assertFalse(context.getFileStreamPath("test.log").exists())
        assertEquals(emptyList<String>(), save.ReadStock(null))
    }
}
