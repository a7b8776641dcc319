/*
 * Orders files by modification time, newest first, by swapping the operands.
 */
package com.cymero.musicplayer.utils

import java.io.File

class MediaFileNewestFirstComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(b.lastModified(), a.lastModified())
}
