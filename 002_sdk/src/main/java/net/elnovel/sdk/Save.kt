/*
 * Declares line-based storage in one app-private file: overwrite it, append to it, read its lines,
 * drop matching lines, or delete it.
 */
package net.elnovel.sdk

import android.content.Context

interface Save{
    fun WriteCookie(context:Context, data:String)
    fun WriteStock(context:Context, data:String)
    fun ReadStock(context: Context?): ArrayList<String>
    fun deleteFile(context:Context)
    fun ReadAndDelete(context:Context, line:String?)
}
