/*
 * Shows playlists in a RecyclerView as two groups, the user's own playlists and then the imported
 * ones, with a separator row between them only when both groups have entries. submitGrouped
 * rebuilds the shared rows list, and the view-type, create and bind methods turn each row into
 * either a separator view or a playlist card. Each card shows a name, a tinted shade, a count
 * overlay and a thumbnail, and it wires a click callback and a delete button. Deleting removes the
 * playlist through PlaylistManager first, then removes its row from rows, drops the separator if a
 * group became empty, and refreshes the rows that remain.
 */
package com.cymero.musicplayer.adapters

import android.app.AlertDialog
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
import com.cymero.musicplayer.R
import com.cymero.musicplayer.models.Playlist
import com.cymero.musicplayer.utils.PlaylistManager
import com.cymero.musicplayer.utils.ThemeManager

class PlaylistsAdapter(
    private val rows: MutableList<PlaylistRow>,
    private val onPlaylistClick: (Playlist) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_ITEM = 0
        private const val TYPE_SEPARATOR = 1
    }

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.txtPlaylistName)
        val countTextView: TextView = view.findViewById(R.id.txtPlaylistCount)
        val thumbnailImageView: ImageView = view.findViewById(R.id.imgPlaylistThumb)
        val btnDelete: ImageButton = view.findViewById(R.id.btnDeletePlaylist)
        val playlistShade: View = view.findViewById(R.id.playlistShade)
        val playlistMark: LinearLayout = view.findViewById(R.id.playlistMark)
        val overlayCount: TextView = view.findViewById(R.id.tvPlaylistCount)
    }

    class SeparatorViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Maps each row's kind to the view type that onCreateViewHolder switches on.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is PlaylistRow.Separator -> TYPE_SEPARATOR
        is PlaylistRow.Item -> TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_SEPARATOR) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_playlist_separator, parent, false)
            SeparatorViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false)
            ItemViewHolder(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // Only item rows have data to bind; a separator row's view is used as it was inflated.
        if (holder is ItemViewHolder && row is PlaylistRow.Item) {
            bindItem(holder, row.playlist)
        }
    }

    override fun getItemCount(): Int = rows.size

    private fun bindItem(holder: ItemViewHolder, playlist: Playlist) {
        holder.titleTextView.text = playlist.name
        // The count is shown in the overlay text instead of this field, so the field is hidden on
        // every bind.
        holder.countTextView.visibility = View.GONE
        holder.overlayCount.text = overlayCountText(playlist)
        holder.overlayCount.visibility = View.VISIBLE
        holder.playlistMark.visibility = View.VISIBLE
        holder.playlistShade.visibility = View.VISIBLE

        val shadeColor = playlistShadeColor(holder.itemView)
        holder.playlistShade.setBackgroundColor(shadeColor)
        // The color is applied once now and once more from a posted runnable, which runs after the
        // current bind returns.
        holder.playlistShade.post { holder.playlistShade.setBackgroundColor(shadeColor) }

        // An explicit, non-blank thumbnailUrl wins; otherwise the first track's thumbnail is used,
        // and this is null when the playlist has no tracks.
        val thumb = playlist.thumbnailUrl?.takeIf { it.isNotBlank() }
            ?: playlist.tracks.firstOrNull()?.thumbnail
        if (!thumb.isNullOrBlank()) {
            Glide.with(holder.itemView.context)
                .load(thumb)
                .centerCrop()
                .into(holder.thumbnailImageView)
        } else {
            // The placeholder is also needed so a recycled holder doesn't keep the previous
            // playlist's image; a load still pending for that playlist is cleared first.
            Glide.with(holder.itemView.context).clear(holder.thumbnailImageView)
            holder.thumbnailImageView.setImageResource(android.R.drawable.ic_menu_gallery)
        }

        holder.itemView.setOnClickListener { onPlaylistClick(playlist) }

        holder.btnDelete.setOnClickListener {
            val context = holder.itemView.context
            AlertDialog.Builder(context)
                .setTitle("პლეილისტის წაშლა")
                .setMessage("ნამდვილად გსურთ პლეილისტი '${playlist.name}'-ს წაშლა?")
                .setPositiveButton("წაშლა") { _, _ ->
                    if (playlist.isImported && !playlist.sourcePlaylistId.isNullOrBlank()) {
                        // Imported playlists that have a source id are removed by that id; all
                        // others are deleted by name.
                        PlaylistManager.removeImportedBySourceId(context, playlist.sourcePlaylistId)
                    } else {
                        PlaylistManager.deletePlaylist(context, playlist.name)
                    }

                    // The position is read when the button is clicked, not captured at bind time,
                    // because earlier removals shift the rows. If the holder no longer has a
                    // position, the playlist is already deleted from storage but rows stays as it
                    // is.
                    val removePosition = holder.bindingAdapterPosition
                    if (removePosition == RecyclerView.NO_POSITION) return@setPositiveButton

                    rows.removeAt(removePosition)
                    notifyItemRemoved(removePosition)

                    // Drop the separator once one of the two groups is empty
                    val separatorIndex = rows.indexOfFirst { it is PlaylistRow.Separator }
                    if (separatorIndex >= 0) {
                        val hasOwn = rows.any { it is PlaylistRow.Item && !it.playlist.isImported }
                        val hasImported = rows.any { it is PlaylistRow.Item && it.playlist.isImported }
                        if (!hasOwn || !hasImported) {
                            rows.removeAt(separatorIndex)
                            notifyItemRemoved(separatorIndex)
                        }
                    }
                    // Rebinds all remaining rows, since their positions may have shifted after one
                    // or two removals.
                    notifyItemRangeChanged(0, rows.size)
                }
                .setNegativeButton("გაუქმება", null)
                .show()
        }
    }

    /**
     * Replaces every row: own playlists come first, then a separator only when both lists are
     * non-empty, then the imported playlists; notifyDataSetChanged then redraws the whole list.
     */
    fun submitGrouped(own: List<Playlist>, imported: List<Playlist>) {
        rows.clear()
        rows.addAll(own.map { PlaylistRow.Item(it) })
        if (own.isNotEmpty() && imported.isNotEmpty()) {
            rows.add(PlaylistRow.Separator)
        }
        rows.addAll(imported.map { PlaylistRow.Item(it) })
        notifyDataSetChanged()
    }

    /**
     * The classic theme uses white; other themes use the primary color's RGB. Both use the same
     * partial alpha, so any alpha in the primary color is dropped.
     */
    private fun playlistShadeColor(view: View): Int {
        if (ThemeManager.isClassic(view.context)) {
            return Color.argb(112, 255, 255, 255)
        }
        val p = ThemeManager.getSpec(view.context).primary
        return Color.argb(112, Color.red(p), Color.green(p), Color.blue(p))
    }

    private fun overlayCountText(playlist: Playlist): String {
        if (playlist.isImported) {
            val label = playlist.countLabel?.trim()?.takeIf { it.isNotBlank() }
            if (label != null) {
                // Takes the first run that starts with a digit and continues with digits, commas
                // or periods, so "1,234 songs" gives "1,234". A label with no digit is cut to its
                // first 8 characters.
                val n = Regex("""\d[\d,.]*""").find(label)?.value
                return n ?: label.take(8)
            }
        }
        // Used for own playlists, and for imported ones whose countLabel is null or blank.
        return playlist.tracks.size.toString()
    }
}
