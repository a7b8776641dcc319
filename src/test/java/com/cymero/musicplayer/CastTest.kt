/*
 * Exercises the cast picker opened from the main screen's car button. Robolectric shadows provide
 * bonded and discovered Bluetooth devices, Bluetooth profiles, media routes and a second display.
 * The tests read the picker dialog's rows, the button's drawable and CarCastManager's state. setUp
 * grants Bluetooth permissions, prepares the host, enables the adapter and builds MainActivity
 * before each test; tearDown closes the picker, drops any link and stops the player. Rows exist
 * only after the list is measured and laid out, so the helpers lay it out at a fixed 1080 by 1920
 * before searching it.
 */
package com.cymero.musicplayer

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaRouter
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.models.YouTubeItem
import com.cymero.musicplayer.utils.CarCastManager
import com.cymero.musicplayer.utils.ClipCastController
import com.cymero.musicplayer.utils.PlayerManager
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
class CastTest {

    /**
     * Read on every use, because Robolectric gives each test a new application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var button: ImageButton

    @Before
    fun setUp() {
        // Permissions, bound services and an enabled adapter are all in place before the activity
        // is built.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        Host.runBoundServices(app)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        button = activity.findViewById(R.id.btnCarWifiMain)
    }

    /** The shared player stops, and its last events arrive, before the test ends. */
    @After
    fun tearDown() {
        ShadowDialog.getLatestDialog()?.dismiss()
        CarCastManager.disconnect(app)
        PlayerManager.stopPlayback(app)
        // Ten passes with 20 ms of real time after each give work still running about 200 ms to
        // post its last events.
        repeat(10) { idle(); Thread.sleep(20) }
    }

    /** A bonded car: "Toyota Camry". */
    private fun bondedCar(): BluetoothDevice {
        // The device is marked bonded and also put in the adapter's bonded set, which is where the
        // picker's list comes from.
        val car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(car).setName("Toyota Camry")
        shadowOf(car).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setBondedDevices(setOf(car))
        return car
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps the cast button and returns the picker's device list, laid out. */
    private fun openPicker(): RecyclerView {
        button.performClick()
        idle()
        // The picker is the latest dialog. Its list is laid out straight away so its rows exist.
        return laidOut(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerDevices))
    }

    private fun laidOut(recycler: RecyclerView): RecyclerView {
        // Exact specs force a size of 1080 by 1920, so the list creates every row that fits.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return recycler
    }

    /**
     * createdFromResId gives the resource the row's icon was made from. The list is laid out again
     * first so rows rebound after a change are current.
     */
    private fun rowIcon(recycler: RecyclerView, title: String): Int =
        shadowOf(row(laidOut(recycler), title).findViewById<ImageView>(R.id.imgDeviceType).drawable).createdFromResId

    /**
     * Reads the connection mode label of the latest dialog, which exists only while a connection
     * card is shown.
     */
    private fun mode(): String =
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txtConnectedMode).text.toString()

    /** Counts the connect(device) calls the app makes on a profile. */
    class CountingProfile : BluetoothProfile {
        var connects = 0
        fun connect(device: BluetoothDevice): Boolean { connects++; return true }
        // Every state query reports no connected device, so on these profiles the car always looks
        // not yet linked.
        override fun getConnectedDevices(): List<BluetoothDevice> = emptyList()
        override fun getDevicesMatchingConnectionStates(states: IntArray): List<BluetoothDevice> = emptyList()
        override fun getConnectionState(device: BluetoothDevice): Int = BluetoothProfile.STATE_DISCONNECTED
        override fun getAdapter(): BluetoothAdapter? = null
        override fun onServiceConnected(service: IBinder?) = Unit
        override fun onServiceDisconnected() = Unit
    }

    /**
     * Only attached child views are searched, so the row must be laid out and on screen. first
     * throws if no row has the title.
     */
    private fun row(recycler: RecyclerView, title: String): View =
        (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txtDeviceTitle).text.toString() == title }

    @Test
    fun pickerListsBondedCar() {
        bondedCar()
        val recycler = openPicker()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.VISIBLE, recycler.visibility)
        // Exactly one row: the bonded car, with no other device or route listed.
        assertEquals(1, recycler.adapter!!.itemCount)
        row(recycler, "Toyota Camry")
    }

    @Test
    fun tappingCarLinksMediaAudioAndButtonShowsIt() {
        val car = bondedCar()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Speakerphone starts on so the test can see the link turn it off.
        audio.isSpeakerphoneOn = true
        val recycler = openPicker()
        // Proxies for the A2DP and headset profiles are installed after the picker opens and
        // before the tap.
        val profiles = listOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET).map { profile ->
            CountingProfile().also { shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setProfileProxy(profile, it) }
        }
        row(recycler, "Toyota Camry").performClick()
        idle()

        assertEquals(car.address, CarCastManager.linkedBluetooth?.address)
        assertFalse(CarCastManager.isCastingClip())
        assertFalse(audio.isSpeakerphoneOn)
        // [1, 1] means one connect call on A2DP and one on HEADSET, in that order.
        assertEquals(listOf(1, 1), profiles.map { it.connects })
        assertEquals(R.drawable.ic_car_wifi_on, shadowOf(button.drawable).createdFromResId)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.cardActiveConnection).visibility)
        assertEquals("Toyota Camry", dialog.findViewById<TextView>(R.id.txtConnectedDeviceName).text.toString())
        assertEquals(app.getString(R.string.cast_connected_calls_audio), mode())

        // A call that comes in later keeps its mode and speaker through the media retries and the keep-alive.
        audio.mode = AudioManager.MODE_IN_CALL
        audio.isSpeakerphoneOn = true
        // Ten seconds of virtual time run all the delayed work queued in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(AudioManager.MODE_IN_CALL, audio.mode)
        assertTrue(audio.isSpeakerphoneOn)
    }

    @Test
    fun tvRouteShowsClipOnItsScreen() {
        val router = app.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
        // The route sits in a non-groupable category, and its remote playback type marks it as a
        // receiver.
        val tv = router.createUserRoute(router.createRouteCategory("TV", false))
        tv.name = "Living Room TV"
        tv.playbackType = MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE
        router.addUserRoute(tv)
        // Adding a 960 by 540 dp display gives the route a screen to present the clip on.
        ShadowDisplayManager.addDisplay("w960dp-h540dp")
        val track = YouTubeItem("https://www.youtube.com/watch?v=rapTrap0001", "Concrete Nights - Trap Rap", "Lowline Records", "")
        // Playback starts before the picker opens, so there is a current track to cast.
        PlayerManager.playItemFromPlaylist(app, listOf(track), 0)
        waitFor(1200, Duration.ofMillis(25)) { PlayerManager.isPlaying() }

        val recycler = openPicker()
        val picker = ShadowDialog.getLatestDialog()
        row(recycler, "Living Room TV").performClick()
        idle()

        assertTrue(CarCastManager.isCastingClip())
        assertTrue(ClipCastController.isPresenting)
        assertEquals(R.drawable.ic_car_wifi_on, shadowOf(button.drawable).createdFromResId)
        // The phone's player plays the clip; when the link ends it goes back to the track's audio where the clip was.
        val uri = { PlayerManager.baseExoPlayer?.currentMediaItem?.localConfiguration?.uri?.path.orEmpty() }
        // Waits until the clip has played at least 1000 ms, so the resume position read next is
        // past zero.
        waitFor(1200, Duration.ofMillis(25)) { uri().endsWith(".mp4") && PlayerManager.getCurrentPosition() >= 1_000 }
        val at = PlayerManager.getCurrentPosition()
        picker.findViewById<View>(R.id.btnDisconnect).performClick()
        waitFor(1200, Duration.ofMillis(25)) { uri().endsWith(".wav") }
        // The audio must resume at or after the point where the clip stopped.
        assertTrue(PlayerManager.getCurrentPosition() >= at)
    }

    @Test
    fun castOnlyTvWithoutScreenTakesTheAudio() {
        val router = app.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
        val tv = router.createUserRoute(router.createRouteCategory("TV", false))
        tv.name = "Chromecast Den"
        // No display is added here, unlike in the clip test, so this route has no screen to show a
        // clip on.
        router.addUserRoute(tv)

        row(openPicker(), "Chromecast Den").performClick()
        // Five seconds of virtual time let the connection settle before the mode is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        assertFalse(CarCastManager.isCastingClip())
        assertEquals(app.getString(R.string.cast_tv_audio), mode())
    }

    @Test
    fun refusedPairingLeavesNoLink() {
        // This device is not bonded, so it can only appear through a discovery broadcast.
        val car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")
        shadowOf(car).setName("Mazda CX-5")
        val recycler = openPicker()
        // ACTION_FOUND is sent after the picker opens, so the picker is already showing when the
        // found device arrives.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, car))
        idle()
        // The list is laid out again so the newly found row exists as a view.
        row(laidOut(recycler), "Mazda CX-5").performClick()
        // The tap starts pairing, and the BOND_NONE broadcast then reports that pairing was
        // refused.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, car)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE))
        idle()

        assertNull(CarCastManager.linkedBluetooth)
    }

    @Test
    fun linkDropDisconnects() {
        val car = bondedCar()
        val recycler = openPicker()
        row(recycler, "Toyota Camry").performClick()
        idle()
        assertEquals(car.address, CarCastManager.linkedBluetooth?.address)
        // A rescan gives the picker a fresh copy of the car's row.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnRefreshDevices).performClick()
        idle()
        // The new row shows the linked icon.
        assertEquals(R.drawable.ic_car_wifi_on, rowIcon(recycler, "Toyota Camry"))

        // An ACL disconnect for the car is what ends the link here.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car))
        idle()

        assertNull(CarCastManager.linkedBluetooth)
        assertEquals(R.drawable.ic_car_wifi_off, shadowOf(button.drawable).createdFromResId)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.cardActiveConnection).visibility)
        // The dropped car is now offered as the last device.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.cardLastDevice).visibility)
        assertEquals(R.drawable.ic_car_wifi_off, rowIcon(recycler, "Toyota Camry"))
    }

    companion object {
        @BeforeClass @JvmStatic fun start() { ContentServer.start(); ContentServer.configureApp() }
        @AfterClass @JvmStatic fun stop() = ContentServer.stop()
    }
}
