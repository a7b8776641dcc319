/*
 * Lists playlists by name so the user can pick one; tapping a row passes that Playlist to
 * onPlaylistClick. The list is only read here and is never replaced inside the adapter.
 */
package com.cymero.musicplayer.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.R
import com.cymero.musicplayer.models.Playlist

class PlaylistChoiceAdapter(
    private val playlists: List<Playlist>,
    private val onPlaylistClick: (Playlist) -> Unit
) : RecyclerView.Adapter<PlaylistChoiceAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtPlaylistName: TextView = view.findViewById(R.id.txtPlaylistChoiceName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_playlist_choice, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val playlist = playlists[position]
        holder.txtPlaylistName.text = playlist.name
        // The listener is set again on every bind, so a recycled row reports the playlist it now
        // shows.
        holder.itemView.setOnClickListener { onPlaylistClick(playlist) }
    }

    override fun getItemCount(): Int = playlists.size
}
