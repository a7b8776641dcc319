/*
 * After 12 s, ends the video switch if this mediaId's switch is still pending.
 */
package com.cymero.musicplayer.utils

import kotlinx.coroutines.delay

internal suspend fun videoSwitchTimeout(mediaId: String) {
    delay(12000)
    if (PlayerManager.videoSwitchInProgress && PlayerManager.videoSwitchMediaId == mediaId) {
        PlayerManager.endVideoSwitch()
    }
}
