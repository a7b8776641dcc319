/*
 * Binds a fixed list of items as movie cards with a poster, a title and a meta line, and calls
 * onClick with the tapped item. bind builds the meta line from a year found in the title and from
 * the author and duration parsed out of uploaderName. Poster loading is handed to PosterImages.
 */
package com.cymero.musicplayer.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.R
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.PosterImages

class MovieAdapter(
    private val items: List<YouTubeItem>,
    private val onClick: (YouTubeItem) -> Unit
) : RecyclerView.Adapter<MovieAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_movie, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) =
        holder.bind(items[position], onClick)

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val poster: ImageView = itemView.findViewById(R.id.imgPoster)
        private val title: TextView = itemView.findViewById(R.id.txtMovieTitle)
        private val meta: TextView = itemView.findViewById(R.id.txtMovieMeta)

        fun bind(item: YouTubeItem, onClick: (YouTubeItem) -> Unit) {
            val raw = item.uploaderName.orEmpty()
            // Text before the first "•" is the author; when it is blank, "YouTube" is shown.
            val author = raw.substringBefore("•").trim().ifBlank { "YouTube" }
            // The "" default makes the duration empty when there is no "•", and an empty duration
            // is left out of the meta line.
            val duration = raw.substringAfter("•", "").trim()
            // Takes the first 19xx or 20xx number in the title, for example "Film 1999" with
            // uploader "Studio • 1:45:00" gives "1999  •  1:45:00  •  Studio".
            val year = Regex("(?:19|20)\\d{2}").find(item.title)?.value
            val details = listOfNotNull(year, duration.takeIf { it.isNotBlank() }, author)
                .joinToString("  •  ")

            title.text = item.title
            meta.text = details
            PosterImages.load(poster, item)

            itemView.setOnClickListener { onClick(item) }
        }
    }
}
