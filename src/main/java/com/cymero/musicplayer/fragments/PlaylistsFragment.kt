/*
 * Shows the user's playlists, both their own and imported ones, in a vertical list. Tapping a
 * playlist opens its detail screen. The adapter is built over the rows list in onCreateView.
 * loadPlaylists then refills it from PlaylistManager, both at creation and on every resume, so the
 * list is rebuilt each time the fragment returns to the foreground.
 */
package com.cymero.musicplayer.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.PlaylistDetailActivity
import com.cymero.musicplayer.R
import com.cymero.musicplayer.adapters.PlaylistRow
import com.cymero.musicplayer.adapters.PlaylistsAdapter
import com.cymero.musicplayer.utils.PlaylistManager

class PlaylistsFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PlaylistsAdapter
    private val rows = mutableListOf<PlaylistRow>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_playlists, container, false)
        recyclerView = view.findViewById(R.id.recyclerPlaylists)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // The click callback passes the playlist to the detail activity as intent extras.
        // YT_PLAYLIST_ID is added only for imported playlists with a non-blank source id, and the
        // thumbnail and count only when they are non-null, so the receiver must treat every extra
        // except PLAYLIST_NAME as optional.
        adapter = PlaylistsAdapter(rows) { playlist ->
            val intent = Intent(requireContext(), PlaylistDetailActivity::class.java)
            intent.putExtra("PLAYLIST_NAME", playlist.name)
            if (playlist.isImported && !playlist.sourcePlaylistId.isNullOrBlank()) {
                intent.putExtra("YT_PLAYLIST_ID", playlist.sourcePlaylistId)
            }
            playlist.thumbnailUrl?.let { intent.putExtra("PLAYLIST_THUMBNAIL", it) }
            playlist.countLabel?.let { intent.putExtra("PLAYLIST_COUNT", it) }
            startActivity(intent)
        }

        recyclerView.adapter = adapter
        loadPlaylists()
        return view
    }

    override fun onResume() {
        super.onResume()
        loadPlaylists()
    }

    private fun loadPlaylists() {
        // Does nothing if onCreateView has not yet built the adapter.
        if (!::adapter.isInitialized) return
        // The grouped result is destructured into own and imported lists and handed to the adapter
        // as two groups.
        val (own, imported) = PlaylistManager.getPlaylistsGrouped(requireContext())
        adapter.submitGrouped(own, imported)
    }
}
