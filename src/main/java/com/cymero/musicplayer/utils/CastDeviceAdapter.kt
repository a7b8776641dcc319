/*
 * Shows cast and car targets as RecyclerView rows and reports taps back through onDeviceClick.
 * updateList replaces the held list and redraws every row. onBindViewHolder hands each item to
 * DeviceViewHolder.bind, which sets the title, the optional subtitle, the preferred badge, the
 * type icon and the connection colors. Because holders are recycled, bind sets both states of the
 * subtitle, badge, text colors and state icon rather than only the one that changed.
 */
package com.cymero.musicplayer.utils

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.R

class CastDeviceAdapter(
    private val onDeviceClick: (CastDeviceItem) -> Unit
) : RecyclerView.Adapter<CastDeviceAdapter.DeviceViewHolder>() {

    /**
     * The adapter keeps its own copy, so changes to the caller's list do not show until the next
     * updateList.
     */
    private val devices = mutableListOf<CastDeviceItem>()

    /**
     * notifyDataSetChanged rebinds all rows, without item animations, each time the list is
     * replaced.
     */
    fun updateList(newList: List<CastDeviceItem>) {
        devices.clear()
        devices.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * The row is inflated without attaching it to parent; RecyclerView adds it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cast_device, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.bind(devices[position])
    }

    override fun getItemCount(): Int = devices.size

    /**
     * Inner so that bind can reach the adapter's onDeviceClick.
     */
    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val txtTitle: TextView = itemView.findViewById(R.id.txtDeviceTitle)
        private val txtSubtitle: TextView = itemView.findViewById(R.id.txtDeviceSubtitle)
        private val imgType: ImageView = itemView.findViewById(R.id.imgDeviceType)
        private val imgState: ImageView = itemView.findViewById(R.id.imgConnectionState)
        /**
         * Nullable because findViewById yields null when the layout has no badge; the ?. below
         * then skips it.
         */
        private val txtPreferred: TextView? = itemView.findViewById(R.id.txtPreferredBadge)

        fun bind(device: CastDeviceItem) {
            txtTitle.text = device.name

            // ქვესათაური ჩანს მხოლოდ თუ აღწერა მოწოდებულია
            if (device.description.isBlank()) {
                txtSubtitle.visibility = View.GONE
            } else {
                txtSubtitle.visibility = View.VISIBLE
                txtSubtitle.text = device.description
            }

            // The badge appears only for a preferred device that is not yet connected.
            txtPreferred?.visibility =
                if (device.preferred && !device.isConnected) View.VISIBLE else View.GONE

            // ტიპის აიკონი
            when (device.type) {
                DeviceType.CAR,
                DeviceType.BLUETOOTH -> {
                    // Clears any tint that an earlier SMART_TV binding of this recycled view may
                    // have left.
                    imgType.clearColorFilter()
                    imgType.setImageResource(
                        if (device.isConnected) R.drawable.ic_car_wifi_on
                        else R.drawable.ic_car_wifi_off
                    )
                }
                DeviceType.SMART_TV -> {
                    imgType.setImageResource(android.R.drawable.ic_menu_slideshow)
                    imgType.setColorFilter(
                        if (device.isConnected) Color.parseColor("#5CFFC2")
                        else Color.parseColor("#7EC8FF")
                    )
                }
            }

            // ვიზუალური სტატუსი
            if (device.isConnected) {
                txtTitle.setTextColor(Color.parseColor("#5CFFC2"))
                txtSubtitle.setTextColor(Color.parseColor("#5CFFC2"))
                imgState.setImageResource(android.R.drawable.checkbox_on_background)
                imgState.setColorFilter(Color.parseColor("#5CFFC2"))
            } else {
                txtTitle.setTextColor(Color.WHITE)
                txtSubtitle.setTextColor(Color.parseColor("#8B93A7"))
                // When not connected, the state icon changes but keeps the same tint as in the
                // connected case.
                imgState.setImageResource(android.R.drawable.ic_menu_send)
                imgState.setColorFilter(Color.parseColor("#5CFFC2"))
            }

            // The listener is set again on each bind, so a recycled row reports the item it now
            // shows.
            itemView.setOnClickListener { onDeviceClick(device) }
        }
    }
}
