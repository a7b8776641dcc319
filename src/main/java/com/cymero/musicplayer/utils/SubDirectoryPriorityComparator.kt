/*
 * Name matching ignores case. The result is 0 within each group, so the order among priority
 * folders, or among the others, is left to a wrapping comparator such as
 * SubDirectoryNameComparator.
 */
package com.cymero.musicplayer.utils

import java.io.File

// Well-known download folders sort before all others.
class SubDirectoryPriorityComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val aPriority = a.name.equals("YMusic", ignoreCase = true) ||
            a.name.equals("Download", ignoreCase = true) ||
            a.name.equals("Downloads", ignoreCase = true) ||
            a.name.equals("Music", ignoreCase = true) ||
            a.name.equals("CymeRo", ignoreCase = true)
        val bPriority = b.name.equals("YMusic", ignoreCase = true) ||
            b.name.equals("Download", ignoreCase = true) ||
            b.name.equals("Downloads", ignoreCase = true) ||
            b.name.equals("Music", ignoreCase = true) ||
            b.name.equals("CymeRo", ignoreCase = true)
        // The operands are swapped because false sorts before true. For example, a = Music and b =
        // Photos gives compareValues(false, true) = -1, so Music comes first.
        return compareValues(bPriority, aPriority)
    }
}
