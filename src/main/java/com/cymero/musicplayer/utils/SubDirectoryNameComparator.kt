/*
 * Uses the primary comparator and breaks its ties by case-insensitive file name.
 */
package com.cymero.musicplayer.utils

import java.io.File

class SubDirectoryNameComparator(
    private val primary: Comparator<File>
) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val firstPass = primary.compare(a, b)
        if (firstPass != 0) return firstPass
        // Lowercasing makes Music and music compare equal.
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
