/*
 * Prepares Home feeds before the Home tab needs them. refreshInBackground loads the first page of
 * the ALL category on an IO scope, saves it to disk and hands it to HomeFragment on the main
 * thread. seedFromDiskNow fills categories from the disk cache. The busy flag lets only one
 * refresh run at a time, and ready, set after a successful handoff, blocks later refreshes for the
 * rest of the process.
 */
package com.cymero.musicplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cymero.musicplayer.fragments.HomeFragment
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.network.HomeCategory
import com.cymero.musicplayer.network.YouTubeRepository
import com.cymero.musicplayer.utils.CacheManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Loads the ALL feed at app start, before the Home tab asks for it. */
object HomeWarmup {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    private val busy = AtomicBoolean(false)

    /** True once the warmup has handed a loaded ALL feed to HomeFragment. */
    @Volatile
    var ready = false
        private set

    fun isBusy(): Boolean = busy.get()

    fun refreshInBackground(context: Context) {
        // compareAndSet claims the flag atomically, so calls that race start at most one load.
        if (ready || !busy.compareAndSet(false, true)) return
        val app = context.applicationContext
        scope.launch {
            try {
                val items = YouTubeRepository.loadHomeCategory(HomeCategory.ALL, 1, app)
                // An empty result caches nothing and leaves ready false, so a later call can try
                // again.
                if (items.isEmpty()) {
                    busy.set(false)
                    return@launch
                }
                CacheManager.saveFeed(app, HomeCategory.ALL.name, items)
                main.post {
                    HomeFragment.pushFeed(HomeCategory.ALL, items)
                    HomeFragment.markSessionBootstrapped()
                    ready = true
                    // busy stays true until the handoff is done, so no second load starts between
                    // the disk save and this point.
                    busy.set(false)
                }
            } catch (e: Exception) {
                // Any failure only frees the flag, so the next call can retry.
                busy.set(false)
            }
        }
    }

    /** Fills every category not yet in memory from the disk cache. */
    fun seedFromDiskNow(context: Context) {
        val app = context.applicationContext
        // Disk reads run on the calling thread; only the handoff to HomeFragment is posted.
        val disk = HomeCategory.entries.associateWith { CacheManager.loadFeed(app, it.name) }
        main.post {
            disk.forEach { (category, items) ->
                if (!HomeFragment.hasReadyFeed(category)) HomeFragment.seedCategory(category, items)
            }
        }
    }

    fun blastPreload(context: Context, items: List<YouTubeItem>, limit: Int) {
        val glide = Glide.with(context.applicationContext)
        // Only the first limit items are preloaded, at a small fixed size, so later loads of the
        // same size can come from cache.
        items.take(limit).map { fastThumbUrl(it.thumbnail) }.filter { it.isNotBlank() }.forEach {
            glide.load(it)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .override(240, 136)
                .preload()
        }
    }

    /** A bare video id or a "//" link becomes a thumbnail URL; other values stay as they are. */
    fun fastThumbUrl(thumbnail: String): String = when {
        thumbnail.startsWith("//") -> "https:$thumbnail"
        // Blank values and anything containing a slash or colon are returned unchanged; a bare id
        // builds a link from an origin that a system property can override.
        thumbnail.isBlank() || thumbnail.contains('/') || thumbnail.contains(':') -> thumbnail
        else -> System.getProperty("cymero.thumb.origin", "https://i.ytimg.com") + "/vi/$thumbnail/hqdefault.jpg"
    }
}
