/*
 * Sets up process-wide state when the application starts. It applies the saved language to the
 * base context and AppCompat locales, starts the NewPipe extractor with DownloaderImpl and
 * configures Glide, then lets AppGuard.hardenOnStart decide whether startup continues. After the
 * guard passes, it bootstraps the config and refreshes it in the background. The online warmup can
 * start from both the refresh callback and the immediate full-mode check, so seedAllOnlyFast
 * returns early once a feed is ready.
 */
package com.cymero.musicplayer

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.executor.GlideExecutor
import com.bumptech.glide.load.model.GlideUrl
import com.cymero.musicplayer.cast.CymeRoCastBridge
import com.cymero.musicplayer.fragments.HomeFragment
import com.cymero.musicplayer.network.HomeCategory
import com.cymero.musicplayer.utils.AppConfigManager
import com.cymero.musicplayer.utils.CacheManager
import com.cymero.musicplayer.utils.DownloaderImpl
import com.cymero.musicplayer.utils.LanguageManager
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.schabi.newpipe.extractor.NewPipe

class App : Application() {

    // Fon ishlari uchun 3 ta threadli pool
    private val backgroundExecutor = Executors.newFixedThreadPool(3)

    override fun attachBaseContext(base: Context) {
        // The base context is wrapped before super, so resources resolved for the application use
        // the saved language from the first lookup.
        super.attachBaseContext(LanguageManager.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()

        // ── TIL: faqat kerak bo'lsa tiklash ──
        val lang = LanguageManager.getLanguage(this)
        // toLanguageTags returns comma-joined tags, for example "uz-UZ,en", and startsWith
        // compares only against the first tag.
        val current = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        // With saved "uz", current "uz-UZ" counts as a match and nothing changes; an empty current
        // string fails the check, so the locale is set.
        if (!current.startsWith(lang)) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(lang))
        }

        // ── NewPipe Extractor ──
        try { NewPipe.init(DownloaderImpl.getInstance()) } catch (_: Exception) {}

        // ── Glide: xotira/disk kattaroq, thread ko'p ──
        try { initGlideFast() } catch (_: Exception) {}

        // Himoya tekshiruvi: o'tmasa, jarayon tugatiladi.
        if (!AppGuard.hardenOnStart(this)) {
            // NewPipe and Glide are already initialized by this point, so they run even when the
            // process is ended here.
            AppGuard.clearAndKill(this)
            // Returning keeps the config, analytics and cast setup from running if the process is
            // not gone yet.
            return
        }

        // 1) Konfiguratsiyani darhol tayyorlash.
        AppConfigManager.bootstrap(this)

        // 2) Fonda yangilash; to'liq rejim yoqilsa, onlayn isinish boshlanadi.
        AppConfigManager.refreshAsync(this) { fullMode ->
            if (fullMode) startOnlineWarmup()
        }

        // 3) To'liq rejim allaqachon yoqilgan bo'lsa, isinishni darhol boshlash.
        if (AppConfigManager.isFullModeEnabled(this)) startOnlineWarmup()

        // Ilova ochilishini qayd etish.
        CymeRoAnalytics.onAppOpen(this)

        // Cast modulini oldindan tayyorlab turamiz.
        try { CymeRoCastBridge.warmUp(this) } catch (_: Exception) {}
    }

    /**
     * ALL is seeded synchronously on the caller's thread first, so HomeFragment has content before
     * the background refresh and the pooled disk seeding start.
     */
    private fun startOnlineWarmup() {
        // Oldin diskdagi ALL keshini darhol xotiraga; keyin fon ishlarini ulaymiz.
        seedAllOnlyFast()
        HomeWarmup.refreshInBackground(this)
        backgroundExecutor.execute {
            try { HomeWarmup.seedFromDiskNow(this) } catch (_: Exception) {}
        }
    }

    private fun seedAllOnlyFast() {
        try {
            // Skips seeding when ALL already has a feed, so a second warmup never overwrites
            // fresher data.
            if (HomeFragment.hasReadyFeed(HomeCategory.ALL)) return
            // When the stored ALL feed is empty, the generic cached video list is used; if both
            // are empty, nothing is seeded.
            val disk = CacheManager.loadFeed(this, "ALL")
                .ifEmpty { CacheManager.getCachedVideos(this) }
            if (disk.isNotEmpty()) HomeFragment.seedCategory(HomeCategory.ALL, disk)
        } catch (_: Exception) {}
    }

    /** Glide: kattaroq xotira/disk keshi va alohida executorlar */
    private fun initGlideFast() {
        // Glide.init may only run before Glide is first created, hence the check.
        if (!Glide.isInitialized()) {
            // The memory cache is sized at four screens' worth of pixels and the bitmap pool at
            // two, as computed by MemorySizeCalculator.
            val calc = MemorySizeCalculator.Builder(this)
                .setMemoryCacheScreens(4f)
                .setBitmapPoolScreens(2f)
                .build()
            // The disk cache is 512 × 1024 × 1024 = 536,870,912 bytes in the internal cache
            // directory; source loads use 4 threads and disk cache work uses 2.
            Glide.init(this,
                GlideBuilder()
                    .setMemoryCache(LruResourceCache(calc.memoryCacheSize.toLong()))
                    .setDiskCache(InternalCacheDiskCacheFactory(this, 512 * 1024 * 1024L))
                    .setSourceExecutor(GlideExecutor.newSourceBuilder().setThreadCount(4).setName("yp-src").build())
                    .setDiskCacheExecutor(GlideExecutor.newDiskCacheBuilder().setThreadCount(2).setName("yp-disk").build())
            )
        }
        // GlideUrl uchun ThumbHttp loader
        Glide.get(this).registry.replace(
            GlideUrl::class.java, InputStream::class.java, ThumbHttp.Factory()
        )
    }
}
