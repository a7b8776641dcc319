/*
 * Orders video streams tallest first. It does this by passing b's extracted height before a's to
 * compareValues.
 */
package com.cymero.musicplayer

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.schabi.newpipe.extractor.stream.VideoStream

class HeightDescendingComparator : Comparator<VideoStream> {
    override fun compare(a: VideoStream, b: VideoStream): Int {
        return compareValues(extractHeight(b.resolution), extractHeight(a.resolution))
    }
}
