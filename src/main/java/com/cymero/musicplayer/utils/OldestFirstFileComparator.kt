/*
 * Orders files by modification time, oldest first; missing files report 0, so they sort first.
 */
package com.cymero.musicplayer.utils

import java.io.File

class OldestFirstFileComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(a.lastModified(), b.lastModified())
}
