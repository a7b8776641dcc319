/*
 * Search reply wrapper; Gson leaves items null when the JSON lacks it.
 */
package com.cymero.musicplayer.network

data class PipedSearchResponse(val items: List<PipedItem>?)
