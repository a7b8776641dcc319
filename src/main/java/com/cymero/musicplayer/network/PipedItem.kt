/*
 * One list entry with nullable URL, title, thumbnail, uploader and duration.
 */
package com.cymero.musicplayer.network

data class PipedItem(val url: String?, val title: String?, val thumbnail: String?, val uploaderName: String?, val duration: Long?)
