/*
 * Shows the stored track history as a list, or an empty-state layout when there is none.
 * onCreateView builds the adapter with two callbacks: a tap hands the loaded history to
 * PlayerManager as a playlist starting at the tapped track and opens the mini player in
 * MainActivity, and the second asks for confirmation before removing the track through
 * HistoryManager. loadHistory is the one refresh path; it runs when the view is created, after a
 * removal, and on each HistoryManager change while the fragment is started.
 */
package com.cymero.musicplayer.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.MainActivity
import com.cymero.musicplayer.R
import com.cymero.musicplayer.adapters.DownloadedTracksAdapter
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.HistoryManager
import com.cymero.musicplayer.utils.PlayerManager

/**
 * History screen.
 * Reads the track history from HistoryManager.
 * Tap plays using PlayerManager and shows the mini player.
 */
class HistoryFragment : Fragment() {

    private lateinit var recyclerHistory: RecyclerView
    private var layoutEmptyHistory: LinearLayout? = null
    private lateinit var adapter: DownloadedTracksAdapter
    /**
     * Snapshot from the last loadHistory call; a tap uses it as the playback queue, so the queue
     * matches what the list showed.
     */
    private var currentHistoryList: List<YouTubeItem> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_history, container, false)
        recyclerHistory = view.findViewById(R.id.recyclerHistory)
        layoutEmptyHistory = view.findViewById(R.id.layoutEmptyHistory)

        recyclerHistory.layoutManager = LinearLayoutManager(requireContext())
        adapter = DownloadedTracksAdapter(
            mutableListOf(),
            { item, _ ->
                val listForPlayback = if (currentHistoryList.isEmpty()) listOf(item) else currentHistoryList
                // Tracks are matched by url; an empty snapshot falls back to a one-item queue
                // holding only the tapped track.
                val trackIndex = listForPlayback.indexOfFirst { it.url == item.url }
                
                // A url missing from the snapshot gives index -1, which is raised to 0, so
                // playback then starts at the first track.
                PlayerManager.setPlaylist(listForPlayback, trackIndex.coerceAtLeast(0))
                (activity as? MainActivity)?.showMiniPlayer(
                    item.title,
                    item.uploaderName ?: "CymeRo",
                    item.thumbnail ?: "",
                    item.url,
                    true
                )
            },
            { item ->
                val ctx = context ?: return@DownloadedTracksAdapter
                // The track is removed only on the positive button, and the list is reloaded at
                // once so rows and the empty state reflect it.
                AlertDialog.Builder(ctx)
                    .setTitle("ისტორიიდან წაშლა")
                    .setMessage("წავშალოთ \u201e${item.title}\u201c ისტორიიდან?")
                    .setPositiveButton("წაშლა") { _, _ ->
                        HistoryManager.removeTrack(ctx, item.url)
                        loadHistory()
                    }
                    .setNegativeButton("გაუქმება", null)
                    .show()
            }
        )
        recyclerHistory.adapter = adapter

        loadHistory()
        return view
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so history changes don't rebuild a view that is not
        // visible.
        HistoryManager.addTrackHistoryListener(historyChangeListener)
    }

    override fun onStop() {
        super.onStop()
        // Removal works because the same listener field instance that was added is passed back.
        HistoryManager.removeTrackHistoryListener(historyChangeListener)
    }

    private val historyChangeListener: () -> Unit = {
        if (isAdded) {
            loadHistory()
        }
    }

    private fun loadHistory() {
        val ctx = context ?: return
        currentHistoryList = HistoryManager.getTrackHistory(ctx)
        if (currentHistoryList.isEmpty()) {
            recyclerHistory.visibility = View.GONE
            layoutEmptyHistory?.visibility = View.VISIBLE
        } else {
            recyclerHistory.visibility = View.VISIBLE
            layoutEmptyHistory?.visibility = View.GONE
        }
        // The adapter gets the same list used for the visibility choice, keeping rows and the
        // empty state in step.
        if (::adapter.isInitialized) adapter.updateList(currentHistoryList)
    }
}
