/*
 * Lists tracks from the listening history and plays one when it is tapped. setupRecyclerView must
 * run before loadTrendingTracks, because the latter calls updateData on the adapter the former
 * creates. A tap hands the whole list to PlayerManager as the queue, starting at the tapped item.
 * If the host is a MainActivity, it is then asked to show its mini player. The list loads only in
 * onCreateView.
 */
package com.cymero.musicplayer.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.MainActivity
import com.cymero.musicplayer.R
import com.cymero.musicplayer.adapters.YouTubeAdapter
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.ListeningHistoryManager
import com.cymero.musicplayer.utils.PlayerManager

class TrendingFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var youtubeAdapter: YouTubeAdapter

    private var trendingList = mutableListOf<YouTubeItem>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_trending, container, false)

        recyclerView = view.findViewById(R.id.recyclerTrending)
        setupRecyclerView()
        loadTrendingTracks()

        return view
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.setHasFixedSize(true)

        youtubeAdapter = YouTubeAdapter(trendingList) { item ->
            val index = trendingList.indexOf(item)
            PlayerManager.setPlaylist(trendingList, if (index != -1) index else 0)
            (activity as? MainActivity)?.showMiniPlayer(
                item.title,
                item.uploaderName ?: "CymeRo",
                item.thumbnail,
                item.url,
                playDirectly = true
            )
        }
        recyclerView.adapter = youtubeAdapter
    }

    // Fills the list from the listening history
    private fun loadTrendingTracks() {
        val history = ListeningHistoryManager.getHistory(requireContext())
        // Refilled in place rather than replaced, because the adapter and the click handler both
        // hold this same list instance.
        trendingList.clear()
        trendingList.addAll(history)
        youtubeAdapter.updateData(trendingList)
    }
}
