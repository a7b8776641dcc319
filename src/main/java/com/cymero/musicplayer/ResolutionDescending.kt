package com.cymero.musicplayer

class ResolutionDescending : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Only the first digit run counts, so "1080p60" compares as 1080.
        val heightA = Regex("[0-9]+").find(a)?.value?.toIntOrNull() ?: 0
        val heightB = Regex("[0-9]+").find(b)?.value?.toIntOrNull() ?: 0
        return heightB.compareTo(heightA)
    }
}
