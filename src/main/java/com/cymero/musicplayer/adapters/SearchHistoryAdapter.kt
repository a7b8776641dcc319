/*
 * Shows saved search queries in a RecyclerView, one row per string, and forwards each row's tap,
 * remove-button or fill-button click to the matching callback along with that row's query.
 * updateData swaps in a new list and redraws every row.
 */
package com.cymero.musicplayer.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.R

class SearchHistoryAdapter(
    private var historyList: List<String>,
    private val onItemClick: (String) -> Unit,
    private val onRemoveClick: (String) -> Unit,
    private val onFillClick: (String) -> Unit
) : RecyclerView.Adapter<SearchHistoryAdapter.HistoryViewHolder>() {

    class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvQuery: TextView = view.findViewById(R.id.tvQuery)
        val btnRemoveItem: ImageView = view.findViewById(R.id.btnRemoveItem)
        val btnFillQuery: ImageView = view.findViewById(R.id.btnFillQuery)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_history, parent, false)
        return HistoryViewHolder(view)
    }

    /**
     * Listeners are set again on every bind and capture this position's query, so a recycled
     * holder never acts on a query it showed before.
     */
    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val query = historyList[position]
        holder.tvQuery.text = query

        holder.itemView.setOnClickListener {
            onItemClick(query)
        }

        holder.btnRemoveItem.setOnClickListener {
            onRemoveClick(query)
        }

        holder.btnFillQuery.setOnClickListener {
            onFillClick(query)
        }
    }

    override fun getItemCount(): Int = historyList.size

    /**
     * Keeps a reference to the given list itself rather than a copy, then refreshes all rows.
     */
    fun updateData(newList: List<String>) {
        historyList = newList
        notifyDataSetChanged()
    }
}
