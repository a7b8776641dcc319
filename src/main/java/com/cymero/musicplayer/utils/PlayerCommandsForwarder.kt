/*
 * Wraps ExoPlayer so media controls always see next and previous. The command set always includes
 * both. Their availability and hasNext/hasPrevious depend only on whether
 * PlayerManager.currentPlaylist is non-empty. The seeks go to PlayerManager's
 * playNext/playPrevious instead of the player's own timeline.
 */
package com.cymero.musicplayer.utils

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * A player wrapper that forwards playback calls to the underlying player but
 * always advertises next/previous and routes them through the current playlist.
 */
internal class PlayerCommandsForwarder(player: ExoPlayer) : ForwardingPlayer(player) {
    override fun getAvailableCommands(): Player.Commands {
        // Both are added unconditionally, even though isCommandAvailable reports them unavailable
        // for an empty playlist.
        return super.getAvailableCommands()
            .buildUpon()
            .add(Player.COMMAND_SEEK_TO_NEXT)
            .add(Player.COMMAND_SEEK_TO_PREVIOUS)
            .build()
    }

    override fun isCommandAvailable(command: Int): Boolean {
        return when (command) {
            Player.COMMAND_SEEK_TO_NEXT -> PlayerManager.currentPlaylist.isNotEmpty()
            Player.COMMAND_SEEK_TO_PREVIOUS -> PlayerManager.currentPlaylist.isNotEmpty()
            else -> super.isCommandAvailable(command)
        }
    }

    override fun hasNextMediaItem(): Boolean = PlayerManager.currentPlaylist.isNotEmpty()

    override fun hasPreviousMediaItem(): Boolean = PlayerManager.currentPlaylist.isNotEmpty()

    override fun seekToNext() {
        // Without an appContext nothing happens, here and in seekToPrevious.
        PlayerManager.appContext?.let { context ->
            PlayerManager.playNext(context)
        }
    }

    override fun seekToPrevious() {
        PlayerManager.appContext?.let { context ->
            PlayerManager.playPrevious(context)
        }
    }
}
