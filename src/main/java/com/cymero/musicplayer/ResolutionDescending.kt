package com.cymero.musicplayer

class ResolutionDescending : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // The height alone counts, so "1080p60" compares as 1080.
        val heightA = extractHeight(a)
        val heightB = extractHeight(b)
        return heightB.compareTo(heightA)
    }
}
