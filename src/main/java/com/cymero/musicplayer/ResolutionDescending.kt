package com.cymero.musicplayer

class ResolutionDescending : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Every digit is kept, so "1080p60" compares as 108060.
        val heightA = a.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 0
        val heightB = b.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 0
        return heightB.compareTo(heightA)
    }
}
