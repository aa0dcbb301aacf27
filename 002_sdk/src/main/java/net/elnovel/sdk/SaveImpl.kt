/*
 * Keeps text lines in one file, named by nomFichier, in the app's private files directory.
 * WriteCookie replaces the file, and WriteStock appends a line. ReadStock returns all lines,
 * ReadAndDelete rewrites the file without the matching lines, and deleteFile removes it. Each read
 * and write method swallows its exceptions, so a failure shows only as missing data or an
 * unchanged file.
 */
package net.elnovel.sdk

import android.content.Context
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

open class SaveImpl : Save {
    /**
     * This is a name relative to the context's files directory; it defaults to stock.log, and the
     * second constructor replaces it.
     */
    var nomFichier: String = "stock.log"

    constructor()

    constructor(nom: String) {
        nomFichier = nom
    }

    override fun WriteCookie(context: Context, data: String) {
        var outStream:FileOutputStream? = null
        var writer: OutputStreamWriter? = null
        try {
            // MODE_PRIVATE truncates the file, so afterwards it holds only this value.
            outStream = context.openFileOutput(nomFichier, Context.MODE_PRIVATE)
            writer = OutputStreamWriter(outStream)
            // trimIndent drops the blank first and last lines of the literal, so a one-line value
            // such as abc is written as abc followed by one newline.
            writer.write(
                """
                    $data
                    
                    """.trimIndent()
            )
            writer.flush()
        } catch (e: Exception) {

        } finally{
            // A failure closing the writer skips closing the stream
            try {
                writer?.close()
                outStream?.close()
            } catch (ignored: IOException) {}
        }

    }

    override fun WriteStock(context: Context, data: String) {
        var outStream: FileOutputStream? = null
        var writer: OutputStreamWriter? = null
        try {
            // MODE_APPEND keeps the existing content, so each call adds its line after the earlier
            // ones.
            outStream = context.openFileOutput(nomFichier, Context.MODE_APPEND)
            writer = OutputStreamWriter(outStream)
            writer.write(
                """
                    $data
                    
                    """.trimIndent()
            )
            writer.flush()
        } catch (e: Exception) {

        } finally{
            // A failure closing the writer skips closing the stream
            try {
                writer?.close()
                outStream?.close()
            } catch (ignored: IOException) {}
        }
    }

    /**
     * Returns an empty list when context is null or the file is absent; on a read error, it keeps
     * the lines read before the error.
     */
    override fun ReadStock(context: Context?): ArrayList<String> {
        val dataList:ArrayList<String> = arrayListOf()
        if (context!=null){
            var f = context.getFileStreamPath(nomFichier)
            if (f.exists()){
                try {

                    var inputStream = context.openFileInput(nomFichier)
                    var isreader = InputStreamReader(inputStream)
                    val br = BufferedReader(isreader)

                    var line: String? = null
                    while (br.readLine().also { line = it } != null) {
                        dataList.add(line!!)
                    }
                    br.close()
                } catch (e: Exception) {
                }
            }
        }
        return dataList
    }

    override fun ReadAndDelete(context: Context,line: String?) {
        var data = ""
        var f = context.getFileStreamPath(nomFichier)
        if (!f.exists()) {
            return
        }
        try {

            var inputStream = context.openFileInput(nomFichier)
            var isreader = InputStreamReader(inputStream)
            val br = BufferedReader(isreader)

            var ligne: String? = null
            while (br.readLine().also { ligne = it } != null) {
                // The match ignores case, and a null line matches nothing, so then every line is
                // kept. Each kept line gets a trailing newline, so kept lines a and b become
                // a\nb\n.
                if(!ligne.equals(line,true)){
                    data+="""
                    $ligne
                    
                    """.trimIndent()
                }
            }
            br.close()
            // Rewrite the file without the matching lines, as they are: WriteCookie suits one line only
            context.openFileOutput(nomFichier, Context.MODE_PRIVATE).use { it.write(data.toByteArray()) }
        } catch (e: Exception) {
        }
    }

    /**
     * Does nothing when the file is absent, and the result of delete is ignored.
     */
    override fun deleteFile(context:Context) {
        var f = context.getFileStreamPath(nomFichier)
        if (f.exists()){
            f.delete()
        }
    }
}
