/*
 * Holds three fixed base URLs and an index into them. Reads return the current URL, and a locked
 * switch advances the index.
 */
package com.cymero.musicplayer.network

import android.util.Log

object PipedInstanceProvider {
    private val instances = listOf(
        "https://pipedapi.kavin.rocks/",
        "https://pipedapi-libre.kavin.rocks/",
        "https://pipedapi.tokhmi.xyz/"
    )

    @Volatile
    private var currentIndex = 0

    fun getCurrentUrl(): String = instances[currentIndex]

    @Synchronized
    fun switchToNextInstance(): String {
        // Wraps around: from index 2, (2 + 1) % 3 gives 0.
        currentIndex = (currentIndex + 1) % instances.size
        val newUrl = getCurrentUrl()
        Log.i("PipedNetwork", "გადართვა ახალ ინსტანციაზე: $newUrl")
        return newUrl
    }
}
