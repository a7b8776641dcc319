/*
 * Shows downloaded tracks in a RecyclerView, each row with a thumbnail, title, artist, optional
 * duration and a delete button. The uploader text is split at "•" so one string can carry both
 * artist and duration. Row taps and delete taps go to the two callbacks. updateList refills the
 * adapter's list and redraws every row.
 */
package com.cymero.musicplayer.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cymero.musicplayer.R
import com.cymero.musicplayer.models.YouTubeItem

/**
 * updateList clears and refills this same list object, so any caller still holding it sees the new
 * contents.
 */
class DownloadedTracksAdapter(
    private var tracks: MutableList<YouTubeItem>,
    private val onTrackClick: (YouTubeItem, Int) -> Unit,
    private val onDeleteClick: (YouTubeItem) -> Unit
) : RecyclerView.Adapter<DownloadedTracksAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgThumb: ImageView = view.findViewById(R.id.imgDownloadedThumb)
        val txtTitle: TextView = view.findViewById(R.id.txtDownloadedTitle)
        val txtArtist: TextView = view.findViewById(R.id.txtDownloadedArtist)
        /**
         * Nullable because findViewById returns null when the inflated layout lacks this view;
         * every use below allows for that.
         */
        val txtDuration: TextView? = view.findViewById(R.id.txtDownloadedDuration)
        val btnDelete: ImageButton = view.findViewById(R.id.btnDeleteDownloaded)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_downloaded_track, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = tracks[position]
        holder.txtTitle.text = item.title
        
        // A null uploader shows "CymeRo" as the artist with no duration.
        val uploaderText = item.uploaderName ?: "CymeRo"
        if (uploaderText.contains("•")) {
            // Only the first "•" separates the artist: "A • 3:45" gives artist "A" and duration
            // "3:45", while "A • B • C" gives "A" and "B • C".
            val parts = uploaderText.split("•")
            val artist = parts[0].trim()
            val dur = parts.drop(1).joinToString("•").trim()
            holder.txtArtist.text = artist
            if (dur.isNotEmpty() && holder.txtDuration != null) {
                holder.txtDuration.text = dur
                holder.txtDuration.visibility = View.VISIBLE
            } else {
                // Hiding the view also clears leftover duration text from an earlier row when the
                // holder is recycled.
                holder.txtDuration?.visibility = View.GONE
            }
        } else {
            holder.txtArtist.text = uploaderText
            holder.txtDuration?.visibility = View.GONE
        }

        if (!item.thumbnail.isNullOrBlank()) {
            Glide.with(holder.itemView.context)
                .load(item.thumbnail)
                .centerCrop()
                .into(holder.imgThumb)
        } else {
            // Clearing cancels any Glide load still pending from this holder's previous item, so
            // it cannot replace the placeholder.
            Glide.with(holder.itemView.context).clear(holder.imgThumb)
            holder.imgThumb.setImageResource(android.R.drawable.ic_media_play)
        }

        holder.itemView.setOnClickListener {
            // The position passed on is the one captured when this row was bound.
            onTrackClick(item, position)
        }

        holder.btnDelete.setOnClickListener {
            onDeleteClick(item)
        }
    }

    override fun getItemCount(): Int = tracks.size

    fun updateList(newList: List<YouTubeItem>) {
        tracks.clear()
        tracks.addAll(newList)
        // Rebinds all rows, since no finer change notice is given.
        notifyDataSetChanged()
    }
}
