/*
 * Music screen with three tabs, all filling one musicList that the adapter was created over. The
 * tabs are YouTube trending music from YouTubeRepository, liked songs from MusicManager, and the
 * songs of every saved playlist merged together. Each tab click calls setActiveButton before
 * loading. setActiveButton bumps tabRequest, and the asynchronous trending load checks that
 * counter after it resumes, so a late result cannot overwrite a tab chosen later. The liked and
 * playlist loads run synchronously and replace the list at once. Tapping any row only opens the
 * mini player; unlike the likes screen, no PlayerManager playlist is set.
 */
package com.cymero.musicplayer.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.MainActivity
import com.cymero.musicplayer.R
import com.cymero.musicplayer.adapters.YouTubeAdapter
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.YouTubeRepository
import com.cymero.musicplayer.utils.MusicManager
import kotlinx.coroutines.launch

/**
 * MusicFragment.kt
 * მუსიკის გვერდი: YouTube-ის ტრენდული მუსიკა, მოწონებული სიმღერები და პლეილისტები.
 */
class MusicFragment : Fragment() {

    private lateinit var recyclerMusic: RecyclerView
    private lateinit var adapter: YouTubeAdapter
    private lateinit var btnLiked: TextView
    private lateinit var btnPlaylists: TextView
    private lateinit var btnAllMusic: TextView
    /**
     * Every loader clears and refills this same instance and then notifies the adapter, because
     * the adapter holds this list.
     */
    private val musicList = mutableListOf<YouTubeItem>()
    /** Bumped on every tab choice, so a trending result for an earlier choice is dropped. */
    private var tabRequest = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_music, container, false)

        recyclerMusic = view.findViewById(R.id.recyclerMusic)
        btnLiked = view.findViewById(R.id.btnLiked)
        btnPlaylists = view.findViewById(R.id.btnPlaylists)
        btnAllMusic = view.findViewById(R.id.btnAllMusic)

        recyclerMusic.layoutManager = LinearLayoutManager(requireContext())
        // The click only shows the mini player with the tapped item's details; no queue is built
        // here.
        adapter = YouTubeAdapter(musicList) { item ->
            (activity as? MainActivity)?.showMiniPlayer(
                title = item.title,
                channel = item.uploaderName,
                thumbnailUrl = item.thumbnail,
                videoUrl = item.url
            )
        }
        recyclerMusic.adapter = adapter

        btnLiked.setOnClickListener {
            setActiveButton(btnLiked)
            loadLikedMusic()
        }
        btnPlaylists.setOnClickListener {
            setActiveButton(btnPlaylists)
            loadPlaylists()
        }
        btnAllMusic.setOnClickListener {
            setActiveButton(btnAllMusic)
            loadYouTubeTrendingMusic()
        }

        // The default tab is All Music. The counter is bumped before the load captures it, so the
        // first request matches the current value.
        setActiveButton(btnAllMusic)
        loadYouTubeTrendingMusic()

        return view
    }

    private fun setActiveButton(selectedButton: TextView) {
        // Example: trending starts with request 1, then the user taps Liked, so tabRequest becomes
        // 2; when trending returns, 1 != 2 and its result is dropped.
        tabRequest++
        val inactiveBackground = R.drawable.tab_unselected
        val activeBackground = R.drawable.tab_selected
        // Inactive tabs get a grey text colour and the selected tab gets white, after all three
        // are first reset.
        val inactiveTextColor = Color.parseColor("#AAAAAA")
        val activeTextColor = Color.WHITE
        btnLiked.setBackgroundResource(inactiveBackground)
        btnLiked.setTextColor(inactiveTextColor)
        btnPlaylists.setBackgroundResource(inactiveBackground)
        btnPlaylists.setTextColor(inactiveTextColor)
        btnAllMusic.setBackgroundResource(inactiveBackground)
        btnAllMusic.setTextColor(inactiveTextColor)
        selectedButton.setBackgroundResource(activeBackground)
        selectedButton.setTextColor(activeTextColor)
    }

    /** YouTube-ის ტრენდული მუსიკის ჩატვირთვა */
    private fun loadYouTubeTrendingMusic() {
        // requireContext would throw if the fragment is not attached, so the load is abandoned.
        if (!isAdded) return
        Toast.makeText(requireContext(), "იტვირთება YouTube-იდან...", Toast.LENGTH_SHORT).show()

        // Captures the counter for this request so it can be compared after getTrendingMusic
        // resumes.
        val request = tabRequest
        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val trendingMusic = YouTubeRepository.getTrendingMusic()

                // After the suspending call the fragment may have been detached, so the result is
                // dropped before it touches the list or the context, as it is once another tab
                // was chosen.
                if (!isAdded || request != tabRequest) return@launch

                musicList.clear()
                musicList.addAll(trendingMusic)
                // The whole list was replaced, so a full refresh is signalled.
                adapter.notifyDataSetChanged()

                if (trendingMusic.isEmpty()) {
                    Toast.makeText(requireContext(), "მონაცემები ვერ მოიძებნა", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // The error toast is shown only while the fragment is attached, since
                // requireContext would otherwise throw.
                if (isAdded) {
                    Toast.makeText(requireContext(), "შეცდომა: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    /** მოწონებული სიმღერების ჩატვირთვა MusicManager-იდან */
    private fun loadLikedMusic() {
        // This load is synchronous, so it needs no tabRequest check and takes effect immediately.
        musicList.clear()
        musicList.addAll(MusicManager.getLikedSongs())
        if (musicList.isEmpty() && isAdded) {
            Toast.makeText(requireContext(), "მოწონებული მუსიკები არ არის", Toast.LENGTH_SHORT).show()
        }
        // The adapter is notified even when nothing was loaded, so rows from the previous tab
        // disappear.
        adapter.notifyDataSetChanged()
    }

    /** შექმნილი ყველა პლეილისტი */
    private fun loadPlaylists() {
        musicList.clear()
        // Playlists are appended one after another in the order the names come back; a song in two
        // playlists appears twice.
        val allPlaylistNames = MusicManager.getAllPlaylistNames()
        if (allPlaylistNames.isEmpty() && isAdded) {
            Toast.makeText(requireContext(), "პლეილისტები ჯერ ცარიელია", Toast.LENGTH_SHORT).show()
        } else {
            for (name in allPlaylistNames) {
                // A name whose playlist lookup returns null is skipped.
                MusicManager.getPlaylist(name)?.let { musicList.addAll(it) }
            }
        }
        adapter.notifyDataSetChanged()
    }
}
