// Working replacement for the storage server, where a local folder stands in for the bucket; g0_2 is the builder an option unpacker fills.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

class g0_2 {
    val values = ArrayList<Any?>()

    fun f(): List<Any?> = ArrayList(values)
}

class h_2(@JvmField val a: List<Any?>, @JvmField val b: List<Any?>, @JvmField val c: String?)

data class p_2(val folder: File, val pageSize: Int) {
    // Lists the entries after pageToken in name order: files as items, sub-folders as prefixes.
    fun c(maxResults: Int?, pageToken: String?): Task<h_2> {
        val entries = folder.listFiles()?.sortedBy { it.name }?.filter { pageToken == null || it.name > pageToken }
            ?: return Tasks.forException(FileNotFoundException(folder.path))
        val page = entries.take(maxResults ?: pageSize)
        val (prefixes, items) = page.map { p_2(it, pageSize) }.partition { it.folder.isDirectory }
        return Tasks.forResult(h_2(items, prefixes, if (entries.size > page.size) page.last().name else null))
    }
}
