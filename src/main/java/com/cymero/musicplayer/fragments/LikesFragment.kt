/*
 * Shows the videos kept by LikeManager as a tappable list and starts playback from the tapped one.
 * It reuses the home screen layout. likedList is the shared state: the adapter is built over it,
 * the click handler reads it to give PlayerManager the whole list plus a start index, and
 * loadLikedVideos refills it. The list reloads on view creation, on pull-to-refresh, on resume and
 * when the fragment is shown again. The resume and show paths first check that the adapter exists,
 * because onCreateView creates it.
 */
package com.cymero.musicplayer.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cymero.musicplayer.MainActivity
import com.cymero.musicplayer.R
import com.cymero.musicplayer.adapters.YouTubeAdapter
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.LikeManager
import com.cymero.musicplayer.utils.PlayerManager

/**
 * LikesFragment.kt
 * განყოფილება, სადაც მომხმარებლის მიერ ლაიკებული ვიდეოების მთავარი სია გამოჩნდება.
 */
class LikesFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var youtubeAdapter: YouTubeAdapter
    /**
     * Refilled in place and never reassigned, so the adapter and the click callback always read
     * the current contents.
     */
    private var likedList = mutableListOf<YouTubeItem>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The ids looked up next, recyclerHome and swipeRefreshLayout, come from this shared home
        // layout.
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        recyclerView = view.findViewById(R.id.recyclerHome)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.isEnabled = true
        swipeRefreshLayout.setOnRefreshListener {
            loadLikedVideos()
            // loadLikedVideos runs synchronously, so the spinner can be cleared as soon as it
            // returns.
            swipeRefreshLayout.isRefreshing = false
        }

        // Must come before loadLikedVideos, which calls youtubeAdapter.updateData and would throw
        // on the uninitialized lateinit.
        setupRecyclerView()
        loadLikedVideos()

        return view
    }

    // ფრაგმენტი ხელახლა გამოჩენისას ჩატვირთავს მოწონებულ ვიდეოებს
    override fun onResume() {
        super.onResume()
        // Skips the reload when the view was never created, since the adapter is only built in
        // onCreateView.
        if (::youtubeAdapter.isInitialized) {
            loadLikedVideos()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Show and hide transactions call this instead of onResume, so the likes are re-read when
        // the fragment becomes visible again.
        if (!hidden && isAdded && ::youtubeAdapter.isInitialized) {
            loadLikedVideos()
        }
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.setHasFixedSize(true)

        // indexOf returns -1 for an item no longer in likedList, and takeIf turns that into start
        // index 0, so playback begins at the first liked video.
        youtubeAdapter = YouTubeAdapter(likedList) { youtubeItem ->
            // ფლეერისთვის სიის მომზადება
            PlayerManager.setPlaylist(likedList, startIndex = likedList.indexOf(youtubeItem).takeIf { it != -1 } ?: 0)

            // მინი-ფლეერის ჩვენება
            (activity as? MainActivity)?.showMiniPlayer(
                title = youtubeItem.title,
                channel = youtubeItem.uploaderName,
                thumbnailUrl = youtubeItem.thumbnail,
                videoUrl = youtubeItem.url
            )
        }
        recyclerView.adapter = youtubeAdapter
    }

    /**
     * LikeManager-იდან იღებს ჩანაწერებს და განაახლებს სიას UI-სთვის.
     */
    private fun loadLikedVideos() {
        val items = LikeManager.getLikedVideos(requireContext())
        likedList.clear()
        likedList.addAll(items)
        // The adapter gets a separate list built by toList rather than likedList itself.
        youtubeAdapter.updateData(items.toList())
    }
}
