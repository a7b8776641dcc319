/*
 * Exposes the app's shared player to system media controllers through a MediaSession that is built
 * when the service is created and released when it is destroyed. Commands reach the player through
 * a PlayerCommandsForwarder wrapper rather than directly.
 */
package com.cymero.musicplayer

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.cymero.musicplayer.utils.PlayerCommandsForwarder
import com.cymero.musicplayer.utils.PlayerManager

/** The media session over PlayerManager's one shared player, for notifications, cars and controllers. */
class PlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // If PlayerManager has no player yet, no session is built and onGetSession returns null to
        // every controller.
        val player = PlayerManager.getRawExoPlayer(this) ?: return
        mediaSession = MediaSession.Builder(this, PlayerCommandsForwarder(player)).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // The player belongs to PlayerManager and outlives the service: only the session goes.
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }
}
