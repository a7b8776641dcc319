/*
 * Singleton that owns all car and TV link state. The picker dialog collects Bluetooth devices and
 * media routes into one list. A tap goes through onDeviceTapped, which picks the TV path, a short
 * wait for a car's clip route, or a plain Bluetooth link via beginLink. beginLink pairs first if
 * needed, then records the link in connected, clipMode and linkedBluetooth, and refreshUi pushes
 * that to every tracked cast button and the open picker. Pending polls and route callbacks live in
 * single slots, each new attempt clears the old one through cancelPendingClipAttempt, and
 * disconnect resets everything.
 */
package com.cymero.musicplayer.utils

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaRouter
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.R
import com.cymero.musicplayer.TvClipActivity
import java.lang.ref.WeakReference

/**
 * Cast button and device picker: finds Bluetooth cars/speakers and media routes (TVs, car
 * screens), links the tapped one (media audio over Bluetooth, the video clip on a screen) and
 * keeps the link state for the cast buttons.
 */
object CarCastManager {

    /**
     * Main-looper handler shared by the picker tick and the clip-route polls, so their callbacks
     * run on the UI thread and can be removed by reference.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /** The clip-route poll now waiting on [mainHandler]. */
    var pendingClipAttempt: Runnable? = null

    /** Bluetooth device of the current link; its ACL disconnect ends the link. */
    var linkedBluetooth: BluetoothDevice? = null
        private set

    /**
     * Device of the current link, or null when nothing is linked; isCastingClip, the button icons
     * and the picker cards are all read from it.
     */
    private var connected: CastDeviceItem? = null
    /**
     * True while the link shows the video clip on a screen rather than only carrying audio; it
     * only counts while connected is non-null.
     */
    private var clipMode = false
    /**
     * Router and callback of the one clip-route watch in progress, kept together so the callback
     * can be removed from the same router it was added to.
     */
    private var clipRouter: MediaRouter? = null
    private var clipCallback: MediaRouter.Callback? = null
    /**
     * Receiver waiting for pairing to finish; clearPendingBond unregisters the old one before a
     * new one is stored, so at most one is registered.
     */
    private var bondReceiver: BroadcastReceiver? = null
    /**
     * ACL disconnect receiver, registered once by watchLink and removed only by disconnect.
     */
    private var watchReceiver: BroadcastReceiver? = null
    /**
     * Set only while the picker dialog is open, so link changes redraw its list and cards;
     * dismissal clears it.
     */
    private var pickerRefresh: (() -> Unit)? = null
    /**
     * Weak references so a tracked button does not keep its screen alive after the screen is gone.
     */
    private val buttons = mutableListOf<WeakReference<ImageView>>()

    /**
     * Preferences file holding the last linked Bluetooth device's address and display name, used
     * for the reconnect card and the preferred flag.
     */
    private const val PREFS = "car_cast"
    private const val KEY_LAST_ADDRESS = "last_address"
    private const val KEY_LAST_NAME = "last_name"
    /**
     * Request code passed with the Bluetooth permission request.
     */
    private const val REQUEST_PERMISSIONS = 7301
    /**
     * Route types watched while waiting for a clip route: live audio, live video and user routes.
     */
    private const val CLIP_ROUTE_TYPES = MediaRouter.ROUTE_TYPE_LIVE_AUDIO or
        MediaRouter.ROUTE_TYPE_LIVE_VIDEO or MediaRouter.ROUTE_TYPE_USER

    /**
     * Both conditions are required, so a stale clip flag never reports a clip while nothing is
     * linked.
     */
    fun isCastingClip(): Boolean = clipMode && connected != null

    fun updateButtonUI(button: ImageView) {
        // Tracking the button here means later link changes repaint it through refreshUi without
        // the caller having to ask again.
        track(button)
        val on = connected != null
        button.setImageResource(if (on) R.drawable.ic_car_wifi_on else R.drawable.ic_car_wifi_off)
        button.isActivated = on
        // Without a link the description falls back to the generic cast title, so screen readers
        // still have something to announce.
        button.contentDescription = connected?.name ?: button.context.getString(R.string.cast_title)
    }

    // ── Device picker ────────────────────────────────────────────────

    fun connectToCar(activity: Activity, button: ImageView) {
        track(button)
        // The picker is a full Dialog in the app theme; each view is looked up once here and
        // handed to the listeners and helpers that update it.
        val dialog = Dialog(activity, R.style.Theme_CymeRo)
        dialog.setContentView(R.layout.dialog_device_picker)
        val txtStatus = dialog.findViewById<TextView>(R.id.txtScanStatus)
        val recycler = dialog.findViewById<RecyclerView>(R.id.recyclerDevices)
        val emptyView = dialog.findViewById<View>(R.id.layoutEmptyDevices)
        val txtEmptyTitle = dialog.findViewById<TextView>(R.id.txtEmptyTitle)
        val txtEmptyDesc = dialog.findViewById<TextView>(R.id.txtEmptyDesc)
        val cardActive = dialog.findViewById<CardView>(R.id.cardActiveConnection)
        val cardLast = dialog.findViewById<CardView>(R.id.cardLastDevice)
        val txtConnectedName = dialog.findViewById<TextView>(R.id.txtConnectedDeviceName)
        val txtConnectedMode = dialog.findViewById<TextView>(R.id.txtConnectedMode)
        val txtLastName = dialog.findViewById<TextView>(R.id.txtLastDeviceName)
        val btnRefresh = dialog.findViewById<ImageButton>(R.id.btnRefreshDevices)

        // Either service can be missing; a null adapter or router is passed along and every later
        // use is null-checked.
        val bluetooth = bluetoothAdapter(activity)
        val router = activity.getSystemService(Context.MEDIA_ROUTER_SERVICE) as? MediaRouter
        // One list for the whole picker session, handed to all three listeners and read by
        // pickerRefresh, so they all see the same devices.
        val foundDevices = mutableListOf<CastDeviceItem>()
        val adapter = CastDeviceAdapter { onDeviceTapped(activity, it) }
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter

        // One full turn per second, repeating until stopRefreshSpin or dismissal cancels it.
        val refreshAnimator = ObjectAnimator.ofFloat(btnRefresh, View.ROTATION, 0f, 360f).apply {
            duration = 1000L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        val btReceiver = DevicePickerBluetoothReceiver(foundDevices, txtStatus, activity, recycler,
            emptyView, txtEmptyTitle, txtEmptyDesc, adapter, cardActive, cardLast, txtConnectedName,
            txtConnectedMode, txtLastName, refreshAnimator, btnRefresh)
        val radioReceiver = DevicePickerRadioReceiver(dialog, bluetooth, activity, router, foundDevices,
            txtStatus, recycler, emptyView, txtEmptyTitle, txtEmptyDesc, adapter, cardActive, cardLast,
            txtConnectedName, txtConnectedMode, txtLastName)
        val routeCallback = DevicePickerRouteCallback(activity, foundDevices, txtStatus, recycler,
            emptyView, txtEmptyTitle, txtEmptyDesc, adapter, cardActive, cardLast, txtConnectedName,
            txtConnectedMode, txtLastName)

        // One scan pass: radio and permission state first, then the Bluetooth and route tick.
        val scan = {
            if (showRadioState(activity, bluetooth, txtStatus, txtEmptyTitle, txtEmptyDesc)) {
                refreshAnimator.start()
                // The radio receiver is invoked directly with a null intent, so its onReceive has
                // to accept a call with no intent.
                radioReceiver.onReceive(activity, null)
            } else {
                stopRefreshSpin(refreshAnimator, btnRefresh)
            }
        }
        // Periodic tick while the picker shows.
        val tick = object : Runnable {
            override fun run() {
                // The loop ends itself once the dialog is gone, and dismissal also removes it from
                // the handler, so either path stops it.
                if (!dialog.isShowing) return
                radioReceiver.onReceive(activity, null)
                mainHandler.postDelayed(this, 15_000L)
            }
        }
        // Re-marks each found device as connected or not by comparing ids with connected, then
        // redraws the list and cards; refreshUi calls it on every link change.
        pickerRefresh = {
            foundDevices.forEach { it.isConnected = it.id == connected?.id }
            adapter.updateList(foundDevices)
            showDevicePickerCards(activity, cardActive, cardLast, txtConnectedName, txtConnectedMode, txtLastName)
        }

        // Discovery results and the end of discovery go to the Bluetooth receiver; adapter on/off
        // and Wi-Fi state changes go to the radio receiver.
        register(activity, btReceiver, IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        })
        register(activity, radioReceiver, IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        })
        try {
            // Active scanning asks the system to look for clip routes while the picker is open; a
            // failure to add the callback is ignored so the picker still opens.
            router?.addCallback(CLIP_ROUTE_TYPES, routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
        } catch (_: Exception) {}

        btnRefresh.setOnClickListener { scan() }
        dialog.findViewById<View>(R.id.btnCloseCastPage).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnDisconnect).setOnClickListener { disconnect(activity) }
        dialog.findViewById<View>(R.id.btnReconnectLast).setOnClickListener { reconnectLast(activity, bluetooth) }
        // Dismissal undoes every registration made above, so nothing started by the picker keeps
        // running after it closes.
        dialog.setOnDismissListener {
            pickerRefresh = null
            mainHandler.removeCallbacks(tick)
            refreshAnimator.cancel()
            unregister(activity, btReceiver)
            unregister(activity, radioReceiver)
            try { router?.removeCallback(routeCallback) } catch (_: Exception) {}
            try { bluetooth?.cancelDiscovery() } catch (_: Exception) {}
        }

        // Cards are drawn before show, so the dialog opens with the current link and the last
        // device already filled in.
        showDevicePickerCards(activity, cardActive, cardLast, txtConnectedName, txtConnectedMode, txtLastName)
        dialog.show()
        // The first scan runs right after show, and the first tick follows 15 seconds later.
        scan()
        mainHandler.postDelayed(tick, 15_000L)
    }

    /** Permission, Bluetooth and Wi-Fi state into the empty view; false when nothing can scan. */
    private fun showRadioState(
        activity: Activity,
        bluetooth: BluetoothAdapter?,
        txtStatus: TextView,
        txtEmptyTitle: TextView,
        txtEmptyDesc: TextView,
    ): Boolean {
        // The Bluetooth scan and connect permissions exist only from Android 12, so on earlier
        // versions the list is empty and nothing is requested.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else emptyArray()
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            txtStatus.setText(R.string.cast_need_permission)
            txtEmptyTitle.setText(R.string.cast_need_permission)
            txtEmptyDesc.setText(R.string.cast_need_permission_desc)
            // Missing permissions are requested and this scan is abandoned; the answer arrives in
            // the activity's permission result callback under REQUEST_PERMISSIONS.
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_PERMISSIONS)
            return false
        }
        // A missing adapter counts as Bluetooth off.
        val btOn = bluetooth?.isEnabled == true
        // Without the Wi-Fi state permission the radio counts as on.
        val wifiOn = try {
            (activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.isWifiEnabled != false
        } catch (_: Exception) { true }
        // Picks the most specific case: both off, only Bluetooth off, only Wi-Fi off, or
        // searching.
        val (title, desc) = when {
            !btOn && !wifiOn -> R.string.cast_bt_wifi_off to R.string.cast_bt_wifi_off_desc
            !btOn -> R.string.cast_bt_off to R.string.cast_bt_off_desc
            !wifiOn -> R.string.cast_wifi_off to R.string.cast_wifi_off_desc
            else -> R.string.cast_searching to R.string.cast_searching_car_hint
        }
        txtEmptyTitle.setText(title)
        txtEmptyDesc.setText(desc)
        // With one radio on, the status line says scanning even while the empty view warns that
        // the other radio is off.
        txtStatus.setText(if (btOn || wifiOn) R.string.cast_scanning_devices else title)
        // Either radio being on is enough for connectToCar to start the scan.
        return btOn || wifiOn
    }

    @Suppress("UNUSED_PARAMETER")
    fun addOrUpdatePickerDevice(
        foundDevices: MutableList<CastDeviceItem>,
        activity: Activity,
        txtStatus: TextView,
        recycler: RecyclerView,
        emptyView: View,
        txtEmptyTitle: TextView,
        txtEmptyDesc: TextView,
        adapter: CastDeviceAdapter,
        cardActive: CardView,
        cardLast: CardView,
        txtConnectedName: TextView,
        txtConnectedMode: TextView,
        txtLastName: TextView,
        item: CastDeviceItem,
    ) {
        // Ids are "bt:" plus the address or "route:" plus the lowercased name, so a repeat
        // sighting replaces its old entry instead of adding a row.
        val index = foundDevices.indexOfFirst { it.id == item.id }
        if (index >= 0) foundDevices[index] = item else foundDevices.add(item)
        // The connected device first, then the remembered one.
        foundDevices.sortWith(compareByDescending<CastDeviceItem> { it.isConnected }.thenByDescending { it.preferred })
        adapter.updateList(foundDevices)
        // Any find hides the empty view, even if a radio was reported off earlier.
        recycler.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        // The count covers every device found so far in this picker session.
        txtStatus.text = activity.getString(R.string.cast_scan_done_count, foundDevices.size)
        showDevicePickerCards(activity, cardActive, cardLast, txtConnectedName, txtConnectedMode, txtLastName)
    }

    fun stopRefreshSpin(animator: ObjectAnimator, button: ImageButton) {
        animator.cancel()
        // Cancelling leaves the icon at whatever angle it reached, so the rotation is reset to 0
        // by hand.
        button.rotation = 0f
    }

    private fun showDevicePickerCards(
        context: Context,
        cardActive: CardView,
        cardLast: CardView,
        txtConnectedName: TextView,
        txtConnectedMode: TextView,
        txtLastName: TextView,
    ) {
        // Read once into a local so every check below sees the same value.
        val current = connected
        cardActive.visibility = if (current != null) View.VISIBLE else View.GONE
        if (current != null) {
            txtConnectedName.text = current.name
            // A clip link wins over device type; a non-clip TV gets the TV audio text and anything
            // else gets the Bluetooth text.
            txtConnectedMode.setText(when {
                clipMode -> R.string.cast_connected_clip
                current.type == DeviceType.SMART_TV -> R.string.cast_tv_audio
                else -> R.string.cast_connected_calls_audio
            })
        }
        val lastName = prefs(context).getString(KEY_LAST_NAME, null)
        // The last-device card shows only while nothing is linked and a device has been
        // remembered, so the two cards never show together.
        cardLast.visibility = if (current == null && lastName != null) View.VISIBLE else View.GONE
        txtLastName.text = lastName
    }

    fun addConnectedBluetooth(activity: Activity, adapter: BluetoothAdapter, add: (CastDeviceItem) -> Unit) {
        try {
            // Devices already connected for media arrive later through BluetoothServiceListener
            // once the proxy binds; bonded devices are added immediately below.
            adapter.getProfileProxy(activity, BluetoothServiceListener(adapter, activity, add), BluetoothProfile.A2DP)
        } catch (_: Exception) {}
        // Without the connect permission, reading the bonded set throws SecurityException and this
        // step is skipped.
        val bonded = try { adapter.bondedDevices } catch (_: SecurityException) { null }
        bonded?.forEach { device -> parseBluetoothDevice(activity, device, true)?.let(add) }
    }

    fun parseBluetoothDevice(activity: Activity, device: BluetoothDevice, bonded: Boolean): CastDeviceItem? {
        // Devices without a readable name are dropped, whether the name is null or hidden by a
        // missing permission.
        val name = (try { device.name?.trim() } catch (_: SecurityException) { null }) ?: return null
        val btClass = try { device.bluetoothClass } catch (_: SecurityException) { null }
        val btType = try { device.type } catch (_: SecurityException) { BluetoothDevice.DEVICE_TYPE_UNKNOWN }
        // CarLinkPolicy decides from the name, major class and radio type whether the device is
        // offered at all; a missing class is passed as 0.
        if (!CarLinkPolicy.canConnectDevice(name, btClass?.majorDeviceClass ?: 0, btType)) return null
        val deviceClass = btClass?.deviceClass ?: 0
        // The TV check comes before the car check, so a name that matches both is treated as a TV.
        val type = when {
            CarLinkPolicy.looksLikeTvOrDisplay(name) || CarLinkPolicy.looksLikeTvBluetoothClass(deviceClass) ->
                DeviceType.SMART_TV
            CarLinkPolicy.looksLikeCarDisplay(name) || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ->
                DeviceType.CAR
            else -> DeviceType.BLUETOOTH
        }
        val kind = activity.getString(when (type) {
            DeviceType.CAR -> R.string.cast_calls_audio_wheel
            DeviceType.SMART_TV -> R.string.cast_desc_tv_screen
            DeviceType.BLUETOOTH -> R.string.cast_bluetooth_media
        })
        val state = activity.getString(if (bonded) R.string.cast_paired else R.string.cast_found)
        // The source prefix keeps a Bluetooth device and a media route with the same name from
        // sharing an id.
        val id = "bt:${device.address}"
        // preferred marks the remembered device, which the picker sorts right after the connected
        // one.
        return CastDeviceItem(
            id = id,
            name = name,
            type = type,
            description = "$kind · $state",
            isConnected = id == connected?.id,
            nativeDevice = device,
            bluetoothDevice = device,
            preferred = device.address == prefs(activity).getString(KEY_LAST_ADDRESS, null),
        )
    }

    fun parseMediaRoute(activity: Activity, route: MediaRouter.RouteInfo): CastDeviceItem? {
        // Returns null when the router service is missing or the route cannot take the clip.
        val router = activity.getSystemService(Context.MEDIA_ROUTER_SERVICE) as? MediaRouter ?: return null
        if (!isClipRoute(router, route)) return null
        val name = route.name?.toString()?.trim().orEmpty()
        // Routes carry no Bluetooth class or type, so both are passed as 0 and only the name is
        // judged.
        if (!CarLinkPolicy.canConnectDevice(name, 0, 0)) return null
        val car = CarLinkPolicy.looksLikeCarDisplay(name)
        val description = activity.getString(when {
            car -> R.string.cast_desc_car_screen
            CarLinkPolicy.looksLikeCastOnlyTv(name) -> R.string.cast_desc_chromecast
            else -> R.string.cast_desc_tv_screen
        })
        // Lowercasing makes the id ignore case, so "Living Room TV" and "living room tv" count as
        // one device.
        val id = "route:${name.lowercase()}"
        return CastDeviceItem(
            id = id,
            name = name,
            type = if (car) DeviceType.CAR else DeviceType.SMART_TV,
            description = description,
            isConnected = id == connected?.id,
            nativeDevice = route,
            clipRoute = route,
        )
    }

    /** Routes that can take the clip: not the phone's own route, video or app (cast) routes. */
    private fun isClipRoute(router: MediaRouter, route: MediaRouter.RouteInfo): Boolean =
        route != router.defaultRoute && route.isEnabled &&
            ((route.supportedTypes and (MediaRouter.ROUTE_TYPE_LIVE_VIDEO or MediaRouter.ROUTE_TYPE_USER)) != 0 ||
                route.presentationDisplay != null)

    /**
     * Scans the router's current routes in index order and returns the first clip-capable one
     * whose name equals name ignoring case or satisfies CarLinkPolicy.namesMatch; null if there is
     * none.
     */
    private fun clipRouteFor(router: MediaRouter, name: String): MediaRouter.RouteInfo? =
        (0 until router.routeCount).map { router.getRouteAt(it) }.firstOrNull { route ->
            val routeName = route.name?.toString().orEmpty()
            isClipRoute(router, route) &&
                (routeName.equals(name, ignoreCase = true) || CarLinkPolicy.namesMatch(routeName, name))
        }

    private fun reconnectLast(activity: Activity, bluetooth: BluetoothAdapter?) {
        // Nothing happens when no device has been remembered.
        val address = prefs(activity).getString(KEY_LAST_ADDRESS, null) ?: return
        val device = (try {
            // A bonded device with the saved address is preferred; otherwise getRemoteDevice
            // builds one from the address, and any exception, such as from a malformed address,
            // ends the attempt.
            bluetooth?.bondedDevices?.firstOrNull { it.address == address } ?: bluetooth?.getRemoteDevice(address)
        } catch (_: Exception) { null }) ?: return
        // The bond state sets the paired or found label and later decides, in beginLink, whether
        // pairing comes first.
        val item = parseBluetoothDevice(activity, device, device.bondState == BluetoothDevice.BOND_BONDED) ?: return
        onDeviceTapped(activity, item)
    }

    // ── Linking ──────────────────────────────────────────────────────

    private fun onDeviceTapped(activity: Activity, item: CastDeviceItem) {
        // Tapping the device already linked does nothing; tapping another one first tears the
        // current link down.
        if (item.id == connected?.id) return
        if (connected != null) disconnect(activity)
        // Discovery is stopped before any link attempt, since a running discovery competes with
        // connecting.
        try { bluetoothAdapter(activity)?.cancelDiscovery() } catch (_: Exception) {}
        toast(activity, R.string.cast_connecting)
        val router = activity.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
        val bluetooth = item.bluetoothDevice as? BluetoothDevice
        // Names of every route that could take the clip right now; prefersClip weighs them against
        // the device name to decide whether to wait for a screen.
        val clipNames = (0 until router.routeCount).map { router.getRouteAt(it) }
            .filter { isClipRoute(router, it) }.map { it.name.toString() }
        when {
            // Order matters here: a TV or anything carrying a route goes to linkTv even if it also
            // has a Bluetooth device, and a non-TV without Bluetooth is ignored.
            item.type == DeviceType.SMART_TV || item.clipRoute != null -> linkTv(activity, item, router)
            bluetooth == null -> Unit
            CarLinkPolicy.prefersClip(clipNames, item.name, false) -> {
                // A car with a screen: wait a moment for its clip route, else link media audio.
                if (tryFinishClipScan(activity, item, bluetooth, router)) return
                // watchClipRoutes runs before the poll is stored because it clears
                // pendingClipAttempt; storing the poll first would have it removed at once.
                watchClipRoutes(activity, router, ClipRouteCallback(activity, item, bluetooth, router))
                // The current uptime is passed as the start time, so the poll can measure how long
                // it has waited.
                val poll = ClipPollRunnable(activity, item, bluetooth, router, SystemClock.uptimeMillis())
                pendingClipAttempt = poll
                mainHandler.postDelayed(poll, 350L)
            }
            else -> beginLink(activity, item, false, null, bluetooth)
        }
    }

    /**
     * Selects the item's route if it has one, then links straight away when a screen is already
     * available. Otherwise it waits for one through screen sharing, a route callback and a delayed
     * poll.
     */
    private fun linkTv(activity: Activity, item: CastDeviceItem, router: MediaRouter) {
        (item.clipRoute as? MediaRouter.RouteInfo)?.let { route ->
            try { router.selectRoute(route.supportedTypes, route) } catch (_: Exception) {}
        }
        if (tryAttachTvRoute(activity, item, router)) return
        // Cast-only TVs skip screen sharing and get a 4-second wait instead of 15 seconds.
        val castOnly = CarLinkPolicy.looksLikeCastOnlyTv(item.name)
        // A mirroring TV gets the system screen-share picker in the same tap.
        if (!castOnly) TvScreenShareHelper.start(activity) { tryAttachTvRoute(activity, item, router) }
        // Same order as in onDeviceTapped: the watch is installed before the poll is stored,
        // because watchClipRoutes clears pendingClipAttempt.
        watchClipRoutes(activity, router, TvClipRouteCallback(activity, item, router))
        val poll = WaitForTvClipRoutePoll(activity, item, router, SystemClock.uptimeMillis(),
            if (castOnly) 4000L else 15_000L, castOnly)
        pendingClipAttempt = poll
        mainHandler.postDelayed(poll, 800L)
    }

    /**
     * Starts a new clip-route watch, first cancelling any pending poll and earlier callback so
     * only one watch exists. A failing addCallback is ignored and leaves the callback stored but
     * unregistered.
     */
    private fun watchClipRoutes(context: Context, router: MediaRouter, callback: MediaRouter.Callback) {
        cancelPendingClipAttempt(context)
        clipRouter = router
        clipCallback = callback
        try {
            router.addCallback(CLIP_ROUTE_TYPES, callback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
        } catch (_: Exception) {}
    }

    /** A car's clip route showed up: link it as clip. */
    fun tryFinishClipScan(activity: Activity, device: CastDeviceItem, bluetooth: BluetoothDevice, router: MediaRouter): Boolean {
        // Returns false, with no side effects, while the route has not appeared yet, so callers
        // can try again.
        val route = clipRouteFor(router, device.name) ?: return false
        cancelPendingClipAttempt(activity)
        beginLink(activity, device, true, route, bluetooth)
        return true
    }

    /** The TV has a screen to show on (its route's display or an external display): link it as clip. */
    fun tryAttachTvRoute(activity: Activity, device: CastDeviceItem, router: MediaRouter): Boolean {
        // Already showing on this device (the screen-share and route waits may both report).
        if (clipMode && connected?.id == device.id) return true
        // A currently listed route that matches by name is preferred over the route stored on the
        // item.
        val route = clipRouteFor(router, device.name) ?: device.clipRoute as? MediaRouter.RouteInfo
        // Linking needs a presentation display on the route or any external display; with neither,
        // returning false lets the waits continue.
        if (route?.presentationDisplay == null && !TvScreenShareHelper.hasExternalDisplay(activity)) return false
        cancelPendingClipAttempt(activity)
        beginLink(activity, device, true, route, device.bluetoothDevice as? BluetoothDevice)
        return true
    }

    /**
     * True when either the presentation controller or the TV clip activity is currently showing
     * the clip.
     */
    fun clipOnScreen(ctx: Context): Boolean =
        ClipCastController.isPresenting || TvClipActivity.getInstance() != null

    /**
     * Clears both single slots, removing the queued poll from the handler and the route callback
     * from its router; every new attempt, link and disconnect goes through here.
     */
    fun cancelPendingClipAttempt(ctx: Context) {
        pendingClipAttempt?.let { mainHandler.removeCallbacks(it) }
        pendingClipAttempt = null
        clipCallback?.let { cb -> try { clipRouter?.removeCallback(cb) } catch (_: Exception) {} }
        clipCallback = null
        clipRouter = null
    }

    /**
     * Completes a link. A clip plan marks the device connected and starts the clip at once,
     * through the route if given or through the TV launcher otherwise. Bluetooth, if any, is then
     * paired or connected. Without Bluetooth the method ends right after the clip starts.
     */
    fun beginLink(
        activity: Activity,
        device: CastDeviceItem,
        asClip: Boolean,
        route: MediaRouter.RouteInfo?,
        bluetooth: BluetoothDevice?,
    ) {
        cancelPendingClipAttempt(activity)
        val app = activity.applicationContext
        // The plan says whether the clip starts (CLIP kind) and, through connectMedia, whether
        // Bluetooth media is connected.
        val plan = CarLinkPolicy.plan(asClip)
        if (plan.kind == CarLinkPolicy.Kind.CLIP) {
            markConnected(device, true)
            if (route != null) {
                // If presenting on the route fails, clipFailed falls back to Bluetooth audio or
                // ends the link.
                ClipCastController.start(activity, route) { clipFailed(app) }
            } else {
                TvCastLauncher.startClipOnTv(activity)
            }
            toast(app, R.string.cast_clip_toast)
        }
        if (bluetooth == null) {
            startLoadedClip(app)
            return
        }
        if (bluetooth.bondState != BluetoothDevice.BOND_BONDED) {
            // Pairing first; PairBondReceiver finishes the link once bonded.
            clearPendingBond(app)
            // asClip travels with the receiver so the link resumes in the same mode once pairing
            // completes.
            val receiver = PairBondReceiver(bluetooth, app, device, asClip)
            register(app, receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            bondReceiver = receiver
            // Without permission createBond throws and is skipped, and the receiver stays
            // registered waiting.
            try { bluetooth.createBond() } catch (_: SecurityException) {}
            toast(app, R.string.cast_pairing)
            return
        }
        // From here the link is watched for an ACL disconnect, and the device is remembered for
        // the reconnect card.
        watchLink(app, bluetooth)
        rememberDevice(app, bluetooth)
        // A clip link was already marked above; marking the same item again keeps it connected and
        // only refreshes the UI.
        markConnected(device, asClip)
        if (plan.connectMedia) CarBluetoothMedia.connectNormally(app, bluetooth)
        // Audio-only links force media output to the device; clip links leave audio routing alone
        // here.
        if (!asClip) routeMediaAudio(app, bluetooth)
        PlayerManager.ensureCarMetadata(app)
        startLoadedClip(app)
    }

    /** The screen never came up: keep the Bluetooth audio if any, else end the link. */
    private fun clipFailed(app: Context) {
        // Does nothing if the clip link has already ended or been replaced by a non-clip link.
        if (!isCastingClip()) return
        toast(app, R.string.cast_tv_no_link)
        val bluetooth = linkedBluetooth
        if (bluetooth == null) {
            disconnect(app)
            return
        }
        // The link stays on the same device, now as audio only.
        clipMode = false
        TvCastLauncher.stopClipOnTv(app)
        routeMediaAudio(app, bluetooth)
        refreshUi()
    }

    /** A cast-only TV offered no screen: send the media audio to its route. */
    fun routeCastOnlyTvAudio(activity: Activity, device: CastDeviceItem) {
        val router = activity.getSystemService(Context.MEDIA_ROUTER_SERVICE) as? MediaRouter
        val route = router?.let { clipRouteFor(it, device.name) } ?: device.clipRoute as? MediaRouter.RouteInfo
        // Only the live-audio and user types of the route are selected; a route with neither
        // cannot carry the audio and is rejected. For example, a route with video and user types
        // selects user only.
        val types = (route?.supportedTypes ?: 0) and (MediaRouter.ROUTE_TYPE_LIVE_AUDIO or MediaRouter.ROUTE_TYPE_USER)
        if (router == null || route == null || types == 0) {
            toast(activity, R.string.cast_tv_no_link)
            return
        }
        try {
            router.selectRoute(types, route)
        } catch (_: Exception) {
            toast(activity, R.string.cast_tv_no_link)
            return
        }
        // Recorded as an audio-only link, with no Bluetooth device watched.
        markConnected(device, false)
        toast(activity, R.string.cast_tv_audio_ok)
    }

    fun clearPendingBond(ctx: Context) {
        // Unregistered through the application context, the same context beginLink registered it
        // with.
        bondReceiver?.let { unregister(ctx.applicationContext, it) }
        bondReceiver = null
    }

    fun rememberDevice(ctx: Context, device: BluetoothDevice) {
        // When the name cannot be read, the address doubles as the display name, so the
        // last-device card always has text.
        val name = try { device.name } catch (_: SecurityException) { null }
        prefs(ctx).edit()
            .putString(KEY_LAST_ADDRESS, device.address)
            .putString(KEY_LAST_NAME, name ?: device.address)
            .apply()
    }

    fun markConnected(item: CastDeviceItem, asClip: Boolean) {
        // Identity, not id, is compared: a different object for the same device still has the old
        // copy's flag cleared before the new one is set.
        if (connected !== item) connected?.isConnected = false
        item.isConnected = true
        connected = item
        clipMode = asClip
        refreshUi()
    }

    fun routeMediaAudio(ctx: Context, device: BluetoothDevice) {
        // Forcing the output and starting the keep-alive go together; disconnect stops the
        // keep-alive.
        CarBluetoothMedia.forceMediaToDevice(ctx, device)
        CarBluetoothMedia.startKeepAlive(ctx, device)
        toast(ctx, R.string.cast_media_toast)
    }

    /** Loads the current track's clip onto the screen while the link is a clip link. */
    fun startLoadedClip(ctx: Context) {
        if (isCastingClip()) TvClipLoader.ensureVideoForCurrentTrack(ctx)
    }

    fun disconnect(ctx: Context) {
        val app = ctx.applicationContext
        // Clip and route state are read before anything is reset, because the teardown below
        // depends on them.
        val wasClip = clipMode
        val onRoute = connected?.clipRoute != null
        cancelPendingClipAttempt(app)
        clearPendingBond(app)
        watchReceiver?.let { unregister(app, it) }
        watchReceiver = null
        CarBluetoothMedia.stopKeepAlive()
        if (wasClip) {
            TvCastLauncher.stopClipOnTv(app)
            ClipCastController.stop()
            PlayerManager.recoverCurrentAsAudio()
        }
        // Screen sharing is stopped only for links that came through a media route.
        if (onRoute) TvScreenShareHelper.disconnectScreenShare(app)
        connected?.isConnected = false
        connected = null
        clipMode = false
        linkedBluetooth = null
        // With nothing linked this still runs through and shows the disconnected toast.
        toast(app, R.string.cast_disconnected)
        refreshUi()
    }

    // ── Helpers ──────────────────────────────────────────────────────

    fun watchLink(app: Context, device: BluetoothDevice) {
        // The device is updated on every link, but the receiver is registered only once and reused
        // until disconnect removes it.
        linkedBluetooth = device
        if (watchReceiver != null) return
        val receiver = WatchLinkReceiver(app)
        register(app, receiver, IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        watchReceiver = receiver
    }

    private fun refreshUi() {
        // Cleared references are skipped here and pruned later by track.
        buttons.mapNotNull { it.get() }.forEach { updateButtonUI(it) }
        pickerRefresh?.invoke()
    }

    private fun track(button: ImageView) {
        // Drops dead references and any earlier entry for the same button before adding it, so
        // each live button is listed once.
        buttons.removeAll { it.get() == null || it.get() === button }
        buttons.add(WeakReference(button))
    }

    private fun bluetoothAdapter(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // System Bluetooth/Wi-Fi broadcasts are protected, so an exported receiver only hears the system.
    private fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        try {
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        } catch (_: Exception) {}
    }

    private fun unregister(context: Context, receiver: BroadcastReceiver) {
        // unregisterReceiver throws for a receiver that is not registered; that exception is
        // ignored, so a repeated cleanup does nothing.
        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
    }

    private fun toast(context: Context, text: Int) {
        // Any toast failure is ignored, so a link step never fails because of a message.
        try { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
    }
}
