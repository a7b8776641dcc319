/*
 * A RecyclerView adapter that lists YouTube items and can append one loading-footer row after
 * them. The list comes from a constructor or updateData, and showLoading adds or removes the
 * footer at index items.size. getItemViewType picks the footer or item layout, and
 * VideoViewHolder.bind fills a row. bind splits uploaderName on "•" into an author and an extra
 * label, tidied by normalizeDurationLabel, then shows that label as a playlist count or as a
 * duration. Delete buttons appear only when the three-argument constructor supplies a delete
 * callback.
 */
package com.cymero.musicplayer.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cymero.musicplayer.HomeWarmup
import com.cymero.musicplayer.R
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.ThemeManager
import java.util.Locale

class YouTubeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_LOADING = 1

        /**
         * Returns the trimmed input unchanged unless it has two or three colon-separated integers,
         * with minutes and seconds in 0..59 and hours not negative. Examples: "3:5" becomes
         * "03:05", "1:2:3" becomes "01:02:03", "0:4:9" becomes "04:09" because zero hours are
         * dropped, and "12 videos" is returned as is.
         */
        fun normalizeDurationLabel(raw: String): String {
            val text = raw.trim()
            if (text.isBlank() || !text.contains(":")) return text

            val parts = text.split(":")
            val parsed = parts.mapNotNull { it.trim().toIntOrNull() }
            // A non-numeric part such as "ab" in "1:ab" is dropped by mapNotNull, so the size
            // mismatch marks the text as not a clock label.
            if (parsed.size != parts.size) return text

            val (h, m, s) = when (parsed.size) {
                2 -> Triple(0, parsed[0], parsed[1])
                3 -> Triple(parsed[0], parsed[1], parsed[2])
                else -> return text
            }

            if (m !in 0..59 || s !in 0..59 || h < 0) return text
            return if (h > 0) String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
            else String.format(Locale.US, "%02d:%02d", m, s)
        }
    }

    /**
     * While true, a footer row follows the last item.
     */
    private var isLoading = false
    private var items: List<YouTubeItem>
    private val onItemClick: (YouTubeItem) -> Unit
    /**
     * Null makes bind hide the delete button on every row.
     */
    private val onDeleteClick: ((YouTubeItem) -> Unit)?

    constructor(items: List<YouTubeItem>, onItemClick: (YouTubeItem) -> Unit) : super() {
        this.items = items
        this.onItemClick = onItemClick
        this.onDeleteClick = null
    }

    constructor(
        items: List<YouTubeItem>,
        onItemClick: (YouTubeItem) -> Unit,
        onDeleteClick: (YouTubeItem) -> Unit
    ) : super() {
        this.items = items
        this.onItemClick = onItemClick
        this.onDeleteClick = onDeleteClick
    }

    /**
     * Replaces the whole list and redraws every row; the footer state is kept.
     */
    fun updateData(newItems: List<YouTubeItem>) {
        this.items = newItems
        notifyDataSetChanged()
    }

    /**
     * The guard stops a second insert or remove for the same state. The footer index is taken from
     * the current items.size.
     */
    fun showLoading(show: Boolean) {
        if (isLoading != show) {
            isLoading = show
            if (isLoading) notifyItemInserted(items.size)
            else notifyItemRemoved(items.size)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // For example, with 20 items and loading on, position 20 is the footer.
        return if (isLoading && position == items.size) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
    }

    /**
     * For example, 20 items with loading on gives 21 rows.
     */
    override fun getItemCount(): Int = items.size + (if (isLoading) 1 else 0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_LOADING) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_loading_footer, parent, false)
            return LoadingViewHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_youtube, parent, false)
        // The theme is applied to item rows only when they are created, not to the footer.
        ThemeManager.applyToView(parent.context, view)
        return VideoViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer holders have nothing to bind.
        if (holder is VideoViewHolder) {
            holder.bind(items[position], onItemClick, onDeleteClick)
        }
    }

    class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.tvTitle)
        private val channelTextView: TextView = itemView.findViewById(R.id.tvAuthor)
        /**
         * These views are nullable, so bind uses safe calls and works when a layout lacks them.
         */
        private val durationTextView: TextView? = itemView.findViewById(R.id.tvDuration)
        private val thumbnailImageView: ImageView = itemView.findViewById(R.id.imgThumbnail)
        private val btnDeleteTrack: ImageButton? = itemView.findViewById(R.id.btnDeleteTrack)
        private val playlistShade: View? = itemView.findViewById(R.id.playlistShade)
        private val playlistMark: LinearLayout? = itemView.findViewById(R.id.playlistMark)
        private val playlistCount: TextView? = itemView.findViewById(R.id.tvPlaylistCount)

        /**
         * The tint has alpha 112 of 255, about 44 percent. It is white in the classic theme and
         * uses the theme's primary RGB otherwise.
         */
        private fun playlistShadeColor(): Int {
            return if (ThemeManager.isClassic(itemView.context)) {
                Color.argb(112, 255, 255, 255)
            } else {
                val primary = ThemeManager.getSpec(itemView.context).primary
                Color.argb(112, Color.red(primary), Color.green(primary), Color.blue(primary))
            }
        }

        fun bind(
            item: YouTubeItem,
            onItemClick: (YouTubeItem) -> Unit,
            onDeleteClick: ((YouTubeItem) -> Unit)?
        ) {
            titleTextView.text = item.title
            // For example, "Channel • 3:05" gives author "Channel" and extra "03:05". Rejoining
            // with "•" keeps later separators in the extra, so "A • B • C" gives "B • C".
            val raw = item.uploaderName ?: ""
            val hasSeparator = raw.contains("•")
            val author = if (hasSeparator) raw.split("•")[0].trim() else raw
            val extra = if (hasSeparator) {
                normalizeDurationLabel(raw.split("•").drop(1).joinToString("•").trim())
            } else {
                ""
            }
            channelTextView.text = author

            // Playlists hide the duration and show the extra as a count on the shade overlay.
            if (item.isPlaylist) {
                durationTextView?.visibility = View.GONE
                playlistShade?.visibility = View.VISIBLE
                playlistMark?.visibility = View.VISIBLE
                if (extra.isNotEmpty()) {
                    playlistCount?.text = extra
                    playlistCount?.visibility = View.VISIBLE
                } else {
                    playlistCount?.visibility = View.GONE
                }
                // Apply the shade now and once more on the next UI loop pass.
                val shade = playlistShadeColor()
                playlistShade?.setBackgroundColor(shade)
                playlistShade?.post { playlistShade?.setBackgroundColor(shade) }
            } else {
                playlistShade?.visibility = View.GONE
                playlistMark?.visibility = View.GONE
                // For other items, the extra is shown as the duration when this view exists.
                if (extra.isNotEmpty() && durationTextView != null) {
                    durationTextView.text = extra
                    durationTextView.visibility = View.VISIBLE
                } else {
                    durationTextView?.visibility = View.GONE
                }
            }

            // The thumbnail is loaded at a fixed 240x136, at immediate priority, without a fade.
            val thumb = HomeWarmup.fastThumbUrl(item.thumbnail)
            Glide.with(itemView.context)
                .load(thumb)
                .centerCrop()
                .priority(Priority.IMMEDIATE)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .override(240, 136)
                .into(thumbnailImageView)

            // Listeners are set again on every bind because holders are recycled, so each closure
            // holds the item now shown.
            itemView.setOnClickListener { onItemClick(item) }

            // Visibility is set in both branches so a recycled row never keeps the last state of
            // the button.
            if (onDeleteClick != null) {
                btnDeleteTrack?.visibility = View.VISIBLE
                btnDeleteTrack?.setOnClickListener { onDeleteClick(item) }
            } else {
                btnDeleteTrack?.visibility = View.GONE
            }
        }
    }
}
