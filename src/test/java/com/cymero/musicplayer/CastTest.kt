package com.cymero.musicplayer

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaRouter
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.utils.CarCastManager
import com.cymero.musicplayer.utils.ClipCastController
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

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var button: ImageButton

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        Host.runBoundServices(app)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        button = activity.findViewById(R.id.btnCarWifiMain)
    }

    @After
    fun tearDown() {
        ShadowDialog.getLatestDialog()?.dismiss()
        CarCastManager.disconnect(app)
        idle()
    }

    /** A bonded car: "Toyota Camry". */
    private fun bondedCar(): BluetoothDevice {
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
        val recycler = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerDevices)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return recycler
    }

    private fun row(recycler: RecyclerView, title: String): View =
        (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txtDeviceTitle).text.toString() == title }

    @Test
    fun pickerListsBondedCar() {
        bondedCar()
        val recycler = openPicker()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.VISIBLE, recycler.visibility)
        assertEquals(1, recycler.adapter!!.itemCount)
        row(recycler, "Toyota Camry")
    }

    @Test
    fun tappingCarLinksMediaAudioAndButtonShowsIt() {
        val car = bondedCar()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.isSpeakerphoneOn = true
        val recycler = openPicker()
        row(recycler, "Toyota Camry").performClick()
        idle()

        assertEquals(car.address, CarCastManager.linkedBluetooth?.address)
        assertFalse(CarCastManager.isCastingClip())
        assertFalse(audio.isSpeakerphoneOn)
        assertEquals(R.drawable.ic_car_wifi_on, shadowOf(button.drawable).createdFromResId)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.cardActiveConnection).visibility)
        assertEquals("Toyota Camry", dialog.findViewById<TextView>(R.id.txtConnectedDeviceName).text.toString())
    }

    @Test
    fun tvRouteShowsClipOnItsScreen() {
        val router = app.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
        val tv = router.createUserRoute(router.createRouteCategory("TV", false))
        tv.name = "Living Room TV"
        tv.playbackType = MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE
        router.addUserRoute(tv)
        ShadowDisplayManager.addDisplay("w960dp-h540dp")

        val recycler = openPicker()
        row(recycler, "Living Room TV").performClick()
        idle()

        assertTrue(CarCastManager.isCastingClip())
        assertTrue(ClipCastController.isPresenting)
        assertEquals(R.drawable.ic_car_wifi_on, shadowOf(button.drawable).createdFromResId)
    }

    @Test
    fun linkDropDisconnects() {
        val car = bondedCar()
        row(openPicker(), "Toyota Camry").performClick()
        idle()
        assertEquals(car.address, CarCastManager.linkedBluetooth?.address)

        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car))
        idle()

        assertNull(CarCastManager.linkedBluetooth)
        assertEquals(R.drawable.ic_car_wifi_off, shadowOf(button.drawable).createdFromResId)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.cardActiveConnection).visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.cardLastDevice).visibility)
    }

    companion object {
        @BeforeClass @JvmStatic fun start() { ContentServer.start(); ContentServer.configureApp() }
        @AfterClass @JvmStatic fun stop() = ContentServer.stop()
    }
}
