/*
 * Robolectric tests drive the library tabs of MainActivity (downloads, likes, playlists and
 * history) against a local content server that runs for the whole class. Each test first seeds
 * data through the manager objects, then opens a tab with openTab and lays out its RecyclerView
 * with list so that rows have view holders. It then clicks rows or dialog buttons and checks what
 * the managers report afterwards. Downloads and playback run off the main thread, so waitUntil
 * alternately advances the paused main looper and sleeps in real time until a condition holds.
 */
package com.cymero.musicplayer

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.DownloadStorageManager
import com.cymero.musicplayer.utils.HistoryManager
import com.cymero.musicplayer.utils.LikeManager
import com.cymero.musicplayer.utils.PlayerManager
import com.cymero.musicplayer.utils.PlaylistManager
import java.io.File
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    companion object {
        /**
         * The server is started and then configured once, before any test; stopServer shuts it
         * down after the last test.
         */
        @BeforeClass @JvmStatic fun startServer() { ContentServer.start(); ContentServer.configureApp() }
        @AfterClass @JvmStatic fun stopServer() = ContentServer.stop()
    }

    /**
     * A getter rather than a stored value, so every use returns the current test's Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The bound services are run before appContext is reassigned.
        Host.runBoundServices(app)
        // Each test has a fresh Application; the player singleton keeps the first one it saw.
        PlayerManager.appContext = app
    }
    /**
     * The video id follows "v=", which the playlist test reads back with substringAfter("v=").
     */
    private fun track(id: String, title: String) = YouTubeItem("https://www.youtube.com/watch?v=$id", title, "Kira Vale", "")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls for up to 20 seconds and fails with "timed out" once the deadline passes.
     */
    private fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Each round advances 50 ms of looper time for posted callbacks and then sleeps 50 ms
            // so that worker threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /** Opens MainActivity and taps the tab button; returns the tab's fragment. */
    private fun openTab(button: Int, tab: Int): Fragment {
        // Every call builds a new MainActivity; setup takes it through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(button).performClick()
        idle()
        // The fragment is found by tag, so tab 4 looks up "tab_4"; the !! fails the test if the
        // click attached no fragment.
        return activity.supportFragmentManager.findFragmentByTag("tab_$tab")!!
    }

    /**
     * Measuring with unspecified specs and laying out at 1000 by 2000 makes the RecyclerView
     * create holders for its visible rows, which row relies on.
     */
    private fun Fragment.list(id: Int): RecyclerView = requireView().findViewById<RecyclerView>(id).also {
        it.measure(0, 0); it.layout(0, 0, 1000, 2000)
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that has not been laid out, and
     * the !! turns that into a failure.
     */
    private fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun audioDownloadIsListedAndPlaysOffline() {
        val item = track("popSummer01", "Summer Lights - Pop Official Audio")
        // activeDownloads holds the job right after the call returns and is empty once the file is
        // written.
        DownloadStorageManager.startAudioDownload(app, item, "${ContentServer.baseUrl}/media/popSummer01.wav", "M4A 128k", false)
        assertEquals(1, DownloadStorageManager.activeDownloads.size)
        waitUntil { DownloadStorageManager.activeDownloads.isEmpty() }
        val path = DownloadStorageManager.getDownloadedTracks(app).single().url
        // A canonical WAV header is 44 bytes, so a longer file also holds audio data.
        assertTrue(File(path).length() > 44)
        // A copy in the same folder, imported by hand, gives the Downloads tab a second local
        // entry.
        val other = File(path).copyTo(File(File(path).parentFile, "Other.wav"))
        DownloadStorageManager.importLocalFiles(app, listOf(other))

        val downloads = openTab(R.id.btnFilterDownload, 4).list(R.id.recyclerDownloads)
        assertEquals(2, downloads.adapter!!.itemCount)
        val requestsBefore = ContentServer.requests.size
        // Row 1 is expected to be the downloaded file, not the imported copy.
        downloads.row(1).performClick()
        assertEquals(path, PlayerManager.getCurrentItem()?.url)
        waitUntil { PlayerManager.isPlaying() }
        // No request made after the mark names the track's id, so playback read the local file and
        // not the server.
        assertTrue(ContentServer.requests.drop(requestsBefore).none { "popSummer01" in it })
        // A queue of local files goes on to the next one.
        PlayerManager.playNext(app)
        // The check reads the URI path of ExoPlayer's current media item, which must be the copy's
        // file.
        waitUntil { PlayerManager.baseExoPlayer?.currentMediaItem?.localConfiguration?.uri?.path == other.absolutePath }
        // The online item, tapped in the likes list, plays its downloaded file.
        LikeManager.toggleLike(app, item)
        val online = ContentServer.requests.size
        openTab(R.id.btnFilterLike, 1).list(R.id.recyclerHome).row(0).performClick()
        waitUntil { PlayerManager.baseExoPlayer?.currentMediaItem?.localConfiguration?.uri?.path == path }
        assertTrue(ContentServer.requests.drop(online).none { "popSummer01" in it })
        // Stops the shared player so that it does not keep playing into the next test.
        PlayerManager.stopPlayback(app)
    }

    @Test
    fun deleteRemovesFromListAndOptionallyTheFile() {
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.apply { mkdirs() }
        // The files are 64 zero bytes, which is enough for the import to list them.
        val kept = File(dir, "kept.wav").apply { writeBytes(ByteArray(64)) }
        val gone = File(dir, "gone.wav").apply { writeBytes(ByteArray(64)) }
        // They are imported as gone and then kept, yet row 0 is expected to be kept.wav.
        DownloadStorageManager.importLocalFiles(app, listOf(gone, kept))
        val fragment = openTab(R.id.btnFilterDownload, 4)

        fragment.list(R.id.recyclerDownloads).row(0).findViewById<View>(R.id.btnDeleteDownloaded).performClick()
        // Confirming without ticking the dialog's option removes only the list entry and leaves
        // the file on disk.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(kept.exists())
        assertEquals(listOf(gone.absolutePath), DownloadStorageManager.getDownloadedTracks(app).map { it.url })

        fragment.list(R.id.recyclerDownloads).row(0).findViewById<View>(R.id.btnDeleteDownloaded).performClick()
        // Ticking item 0 of the dialog's list before confirming also deletes the file.
        shadowOf(latestDialog()).clickOnItem(0)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(gone.exists())
        // Once the last entry is gone, the empty-state layout is shown.
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.layoutEmptyDownloads).visibility)
    }

    @Test
    fun importAddsAudioFilesOfAFolder() {
        // Import is expected to read shared storage only with READ_MEDIA_AUDIO granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val music = File(Environment.getExternalStorageDirectory(), "Music").apply { mkdirs() }
        File(music, "Own Song.mp3").writeBytes(ByteArray(64))
        // The text file must be skipped; only the mp3 is listed, titled without its extension.
        File(music, "notes.txt").writeText("not music")
        val fragment = openTab(R.id.btnFilterDownload, 4)

        fragment.requireView().findViewById<View>(R.id.btnImportLocalMusic).performClick()
        shadowOf(latestDialog()).clickOnItem(1) // known music folders come first, after "whole folder"
        shadowOf(latestDialog()).clickOnItem(0) // whole folder
        // Each check lays out the list again before it reads the adapter count.
        waitUntil { fragment.list(R.id.recyclerDownloads).adapter!!.itemCount == 1 }
        assertEquals(listOf("Own Song"), DownloadStorageManager.getDownloadedTracks(app).map { it.title })
    }

    @Test
    fun likesTabListsAndPlaysLikedTracks() {
        val item = track("jazzSmoke01", "Blue Smoke - Smooth Jazz")
        LikeManager.toggleLike(app, item)
        val likes = openTab(R.id.btnFilterLike, 1).list(R.id.recyclerHome)
        assertEquals(1, likes.adapter!!.itemCount)
        likes.row(0).performClick()
        // The click sets the current item synchronously; only the later stop waits on the player.
        assertEquals(item.url, PlayerManager.getCurrentItem()?.url)
        PlayerManager.stopPlayback(app)
    }

    @Test
    fun playlistsCreateOpenAndRemoveTrack() {
        // createPlaylist returns true once the name has been added.
        assertTrue(PlaylistManager.createPlaylist(app, "Road"))
        PlaylistManager.addTrackToPlaylist(app, "Road", track("rockHwy0001", "Highway Thunder - Rock Official Audio"))
        PlaylistManager.addTrackToPlaylist(app, "Road", track("rockAlt0001", "Broken Amp - Alternative Rock"))
        val fragment = openTab(R.id.btnFilterPlaylist, 2)
        val playlists = fragment.list(R.id.recyclerPlaylists)
        assertEquals(1, playlists.adapter!!.itemCount)

        playlists.row(0).performClick()
        // Robolectric records the intent the row click started, and the detail screen is built
        // from that same intent with its extras.
        val intent = shadowOf(fragment.requireActivity()).nextStartedActivity
        val detail = Robolectric.buildActivity(PlaylistDetailActivity::class.java, intent).setup().get()
        val tracks = detail.findViewById<RecyclerView>(R.id.recyclerPlaylistTracks).also { it.measure(0, 0); it.layout(0, 0, 1000, 2000) }
        assertEquals(2, tracks.adapter!!.itemCount)
        // The delete button on row 0 removes the first track added, which leaves only rockAlt0001.
        tracks.row(0).findViewById<View>(R.id.btnDeleteTrack).performClick()
        idle()
        assertEquals(listOf("rockAlt0001"), PlaylistManager.findByName(app, "Road")!!.tracks.map { it.url.substringAfter("v=") })
    }

    @Test
    fun historyTabListsAndDeletes() {
        HistoryManager.addTrack(app, track("soulVelvet1", "Velvet Night - RnB Soul"))
        // History is reached through the Trending filter button, tab 3.
        val fragment = openTab(R.id.btnFilterTrending, 3)
        assertEquals(1, fragment.list(R.id.recyclerHistory).adapter!!.itemCount)

        // History rows reuse the btnDeleteDownloaded id for their delete button.
        fragment.list(R.id.recyclerHistory).row(0).findViewById<View>(R.id.btnDeleteDownloaded).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(HistoryManager.getTrackHistory(app).isEmpty())
        // The list is laid out again so that the count reflects the adapter after the deletion.
        assertEquals(0, fragment.list(R.id.recyclerHistory).adapter!!.itemCount)
    }
}
