/*
 * Downloads tab backed by DownloadStorageManager. Every creation, resume or re-show reloads the
 * stored track list into the adapter and swaps between the list and the empty view. Tapping a row
 * plays the whole list from that row, and the delete dialog removes the entry and reloads.
 * Importing first asks for the storage permission if needed. It then browses from the external
 * storage root one folder level per dialog, importing a single file at once or a whole folder on a
 * background thread.
 */
package com.cymero.musicplayer.fragments

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.MainActivity
import com.cymero.musicplayer.R
import com.cymero.musicplayer.adapters.DownloadedTracksAdapter
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.DownloadStorageManager
import com.cymero.musicplayer.utils.MediaFileNewestFirstComparator
import com.cymero.musicplayer.utils.OldestFirstFileComparator
import com.cymero.musicplayer.utils.PlayerManager
import com.cymero.musicplayer.utils.SubDirectoryNameComparator
import com.cymero.musicplayer.utils.SubDirectoryPriorityComparator
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads tab: downloaded and imported tracks, played offline from their files; a row can be
 * removed from the list (optionally with its file), and local music is imported from a folder.
 */
class DownloadsFragment : Fragment() {

    private lateinit var recyclerDownloads: RecyclerView
    private lateinit var layoutEmptyDownloads: LinearLayout
    private lateinit var adapter: DownloadedTracksAdapter
    /**
     * Last list loaded; play() uses it as the playlist, so it has to match what the adapter shows.
     */
    private var downloads: List<YouTubeItem> = emptyList()

    /**
     * Matched against the lowercased file extension, so "Song.MP3" counts.
     */
    private val audioExtensions = setOf("mp3", "m4a", "aac", "wav", "ogg", "opus", "flac")
    /**
     * Android 13 and later use the audio-only media permission; older versions need the general
     * external storage read permission.
     */
    private val storagePermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_AUDIO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    /**
     * Registered as a property so the launcher exists before the fragment starts, as the activity
     * result API requires; a denied request does nothing.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openFolder(storageRoot())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_downloads, container, false)
        recyclerDownloads = view.findViewById(R.id.recyclerDownloads)
        layoutEmptyDownloads = view.findViewById(R.id.layoutEmptyDownloads)
        recyclerDownloads.layoutManager = LinearLayoutManager(requireContext())
        // The adapter starts empty; loadDownloads below fills it before the view is returned.
        adapter = DownloadedTracksAdapter(mutableListOf(), { item, _ -> play(item) }, { item -> confirmDelete(item) })
        recyclerDownloads.adapter = adapter
        view.findViewById<View>(R.id.btnImportLocalMusic).setOnClickListener { importLocalMusic() }
        loadDownloads()
        return view
    }

    override fun onResume() {
        super.onResume()
        // Rereads storage so tracks added while away show up; the guard skips this when no view
        // was ever created.
        if (::adapter.isInitialized) loadDownloads()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Tabs are switched with hide/show, which does not call onResume.
        if (!hidden && isAdded && ::adapter.isInitialized) loadDownloads()
    }

    private fun loadDownloads() {
        // Returns early when the fragment is detached.
        val ctx = context ?: return
        downloads = DownloadStorageManager.getDownloadedTracks(ctx)
        recyclerDownloads.visibility = if (downloads.isEmpty()) View.GONE else View.VISIBLE
        layoutEmptyDownloads.visibility = if (downloads.isEmpty()) View.VISIBLE else View.GONE
        adapter.updateList(downloads)
    }

    private fun play(item: YouTubeItem) {
        // The tapped item is found by url; if it is missing, -1 is raised to 0 so playback starts
        // at the first track.
        PlayerManager.setPlaylist(downloads, downloads.indexOfFirst { it.url == item.url }.coerceAtLeast(0))
        (activity as? MainActivity)?.showMiniPlayer(item.title, item.uploaderName, item.thumbnail, item.url)
    }

    private fun confirmDelete(item: YouTubeItem) {
        val ctx = context ?: return
        // Holds the checkbox state until the delete button reads it, starting false to match the
        // unchecked box.
        var alsoFile = false
        AlertDialog.Builder(ctx)
            .setTitle(R.string.delete_song_title)
            .setMultiChoiceItems(arrayOf(getString(R.string.delete_from_storage_too)), booleanArrayOf(false)) { _, _, checked ->
                alsoFile = checked
            }
            .setPositiveButton(R.string.action_delete) { _, _ ->
                DownloadStorageManager.removeDownloadedTrack(ctx, item.url, alsoFile)
                // The list is reread from storage rather than edited in place, so the adapter
                // shows exactly what DownloadStorageManager now holds.
                loadDownloads()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun importLocalMusic() {
        val ctx = context ?: return
        // With the permission already granted the browser opens at once; otherwise the launcher
        // callback opens it after a grant.
        if (ContextCompat.checkSelfPermission(ctx, storagePermission) == PackageManager.PERMISSION_GRANTED) {
            openFolder(storageRoot())
        } else {
            permissionRequest.launch(storagePermission)
        }
    }

    /**
     * Browsing always starts here, and openFolder compares against it to title the top dialog.
     */
    private fun storageRoot(): File = Environment.getExternalStorageDirectory()

    /**
     * Directories are excluded even when their names end in an audio extension.
     */
    private fun isAudio(file: File) = file.isFile && file.extension.lowercase() in audioExtensions

    /**
     * One folder level: "whole folder" first, then sub-folders (known music folders first, then by
     * name), then audio files (newest first).
     */
    private fun openFolder(dir: File) {
        val ctx = context ?: return
        // listFiles gives null for an unreadable folder; orEmpty turns that into the empty-folder
        // message.
        val entries = dir.listFiles().orEmpty()
        val folders = entries.filter { it.isDirectory && !it.isHidden }
            .sortedWith(SubDirectoryNameComparator(SubDirectoryPriorityComparator()))
        val files = entries.filter { isAudio(it) }.sortedWith(MediaFileNewestFirstComparator())
        val builder = AlertDialog.Builder(ctx)
            .setTitle(if (dir == storageRoot()) getString(R.string.internal_storage) else dir.name)
            .setNegativeButton(R.string.action_cancel, null)
        if (folders.isEmpty() && files.isEmpty()) {
            builder.setMessage(R.string.folder_empty)
        } else {
            // Label order fixes the tap index: 0 is the whole folder, 1 to folders.size are
            // sub-folders, and the rest are files.
            val labels = listOf(getString(R.string.whole_folder)) + folders.map { "📁 ${it.name}" } + files.map { it.name }
            builder.setItems(labels.toTypedArray()) { _, which ->
                when {
                    which == 0 -> importFolder(dir)
                    // Each sub-folder opens as a new dialog; tapping a list item already closes
                    // the current one.
                    which <= folders.size -> openFolder(folders[which - 1])
                    else -> {
                        // With 2 folders, tap 3 gives files[3 - 1 - 2] = files[0]. This single
                        // import runs on the main thread, unlike a whole folder.
                        DownloadStorageManager.importLocalFiles(ctx, listOf(files[which - 1 - folders.size]))
                        loadDownloads()
                    }
                }
            }
        }
        builder.show()
    }

    /** Every audio file under dir, added oldest first so the newest ends on top. */
    private fun importFolder(dir: File) {
        // The application context is used so the background work keeps no reference to the
        // activity.
        val ctx = context?.applicationContext ?: return
        // Scoped to the view lifecycle: if the view is destroyed first, the coroutine is cancelled
        // when withContext returns and the reload after it is skipped.
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // onEnter prunes hidden directories with everything under them, while hidden audio
                // files in visible folders are still included.
                val found = dir.walkTopDown().onEnter { !it.isHidden }.filter { isAudio(it) }.toList()
                DownloadStorageManager.importLocalFiles(ctx, found.sortedWith(OldestFirstFileComparator()))
            }
            loadDownloads()
        }
    }
}
