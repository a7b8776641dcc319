/*
 * Steers playback and Bluetooth profiles toward a chosen Bluetooth device, usually a car. Most
 * methods first call releaseStuckCallAudio, then either point the raw ExoPlayer at a matching A2DP
 * output or ask the A2DP, HEADSET and PBAP profile proxies to allow or connect the device through
 * reflection. A single main-looper handler runs the delayed retries, the keep-alive loop, the
 * query timeout and the deferred proxy closes. The keep-alive loop keeps its runnable and device
 * in shared fields, so startKeepAlive and stopKeepAlive must be called on the main thread.
 */
package com.cymero.musicplayer.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

object CarBluetoothMedia {

    /**
     * Every delayed task posted by this object runs on the main thread through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    private const val PBAP = 6
    private const val POLICY_ALLOWED = 100

    /**
     * Holds the runnable that is currently queued so that a restart or stop can remove it.
     */
    private var keepAliveRunnable: Runnable? = null
    private var keepAliveDevice: BluetoothDevice? = null

    /** 定时重新应用 A2DP 偏好设备 */
    fun startKeepAlive(context: Context, device: BluetoothDevice) {
        val app = context.applicationContext
        // Each run reads the device from this field, so a later startKeepAlive call switches the
        // target without leaving a second loop running.
        keepAliveDevice = device
        keepAliveRunnable?.let { handler.removeCallbacks(it) }
        val run = object : Runnable {
            override fun run() {
                // If stopKeepAlive cleared the device while this run was already dequeued,
                // returning here ends the loop without queuing another run.
                val d = keepAliveDevice ?: return
                applyPreferredA2dp(app, d)
                keepAliveRunnable = this
                handler.postDelayed(this, 8000L)
            }
        }
        keepAliveRunnable = run
        // The first run comes after 2 s and later runs come every 8 s, so the runs fall at 2, 10
        // and 18 s.
        handler.postDelayed(run, 2000L)
    }

    fun stopKeepAlive() {
        keepAliveRunnable?.let { handler.removeCallbacks(it) }
        keepAliveRunnable = null
        keepAliveDevice = null
    }

    fun connectNormally(context: Context, device: BluetoothDevice) {
        val app = context.applicationContext
        // Call audio is released before any profile work so that a leftover SCO or communication
        // mode does not hold the device.
        releaseStuckCallAudio(app)
        val adapter = adapter(app) ?: return
        if (!adapter.isEnabled) return

        open(app, adapter, device, BluetoothProfile.A2DP, connect = true)
        open(app, adapter, device, BluetoothProfile.HEADSET, connect = true)
        // For PBAP only the policy calls run and no connect call is made.
        open(app, adapter, device, PBAP, connect = false)
    }

    /** 连接设备后多次重新应用 A2DP 偏好设备 */
    fun forceMediaToDevice(context: Context, device: BluetoothDevice) {
        val app = context.applicationContext
        // The preference is applied at 0, 0.6, 1.6 and 3.2 s. stopKeepAlive does not cancel these
        // posts.
        applyPreferredA2dp(app, device)
        handler.postDelayed({ applyPreferredA2dp(app, device) }, 600L)
        handler.postDelayed({ applyPreferredA2dp(app, device) }, 1600L)
        handler.postDelayed({ applyPreferredA2dp(app, device) }, 3200L)
    }

    fun queryA2dpConnected(
        context: Context,
        device: BluetoothDevice,
        onResult: (Boolean) -> Unit
    ) {
        val app = context.applicationContext
        val bt = adapter(app)
        // In this case the callback runs at once on the caller's thread. In every other case it is
        // posted to the main thread.
        if (bt == null || !bt.isEnabled) {
            onResult(false)
            return
        }

        // Whichever comes first, the proxy result or the 4 s timeout, sets this flag under the
        // lock, and every later finish call returns. This means onResult runs only once.
        val done = booleanArrayOf(false)
        val lock = Any()

        fun finish(connected: Boolean) {
            synchronized(lock) {
                if (done[0]) return
                done[0] = true
            }
            handler.post { onResult(connected) }
        }

        // 4 秒内没有结果则按未连接回调
        handler.postDelayed({ finish(false) }, 4000L)

        try {
            bt.getProfileProxy(
                app,
                object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                        val hit = try {
                            // Addresses are compared without regard to case. If reading the
                            // connected list fails, the device counts as not connected.
                            proxy.connectedDevices.any { it.address.equals(device.address, true) }
                        } catch (_: Exception) {
                            false
                        }
                        try {
                            // The proxy is closed before the result is delivered, and an error
                            // while closing does not change the result.
                            bt.closeProfileProxy(profile, proxy)
                        } catch (_: Exception) {
                        }
                        finish(hit)
                    }

                    override fun onServiceDisconnected(profile: Int) = Unit
                },
                BluetoothProfile.A2DP
            )
        } catch (_: Exception) {
            // If getProfileProxy throws, the result is false right away, and the timeout that
            // comes later is ignored.
            finish(false)
        }
    }

    /**
     * 只用非独占方式设置 Player 的偏好音频设备，不进入通话模式。
     */
    fun applyPreferredA2dp(context: Context, device: BluetoothDevice? = null) {
        val app = context.applicationContext
        releaseStuckCallAudio(app)

        val am = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // As in releaseStuckCallAudio, a call or ringing keeps its mode and speaker.
        if (!CallPlaybackPolicy.isCallMode(am.mode)) {
            try {
                am.mode = AudioManager.MODE_NORMAL
            } catch (_: Exception) {
            }
            try {
                am.isSpeakerphoneOn = false
            } catch (_: Exception) {
            }
        }

        try {
            val a2dpOut = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            }
            if (a2dpOut.isEmpty()) return

            // The first A2DP output that matches is used, and if none matches the first A2DP
            // output is used. For example, with two A2DP outputs and no match, the first one wins,
            // and the same happens when device is null.
            val target: AudioDeviceInfo? = when {
                device != null -> a2dpOut.firstOrNull { deviceMatchesAudioInfo(device, it) }
                    ?: a2dpOut.firstOrNull()
                else -> a2dpOut.firstOrNull()
            }
            target ?: return

            // 只设置 Player 的非独占偏好设备
            PlayerManager.getRawExoPlayer(app)?.setPreferredAudioDevice(target)
        } catch (_: Exception) {
        }
    }

    /**
     * The address is checked first on API 28 and above. If that does not match, the product name
     * and the device name are compared.
     */
    private fun deviceMatchesAudioInfo(device: BluetoothDevice, info: AudioDeviceInfo): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val addr = info.address
                if (addr.isNotBlank() && addr.equals(device.address, ignoreCase = true)) return true
            } catch (_: Exception) {
            }
        }

        val infoName = try {
            info.productName?.toString()?.trim().orEmpty()
        } catch (_: Exception) {
            ""
        }
        if (infoName.isEmpty()) return false

        val devName = try {
            device.name?.trim().orEmpty()
        } catch (_: Exception) {
            ""
        }
        if (devName.isEmpty()) return false

        // The names match if they are equal, if CarLinkPolicy.namesMatch accepts them, or if
        // either one contains the other. For example, "Car" and "My Car Audio" match.
        return infoName.equals(devName, ignoreCase = true) ||
                CarLinkPolicy.namesMatch(infoName, devName) ||
                infoName.contains(devName, ignoreCase = true) ||
                devName.contains(infoName, ignoreCase = true)
    }

    /** 不在通话/响铃时清除 SCO 与通信设备并恢复普通模式；通话中不做任何改动 */
    fun releaseStuckCallAudio(context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // If the mode cannot be read, nothing is changed.
        val mode = try {
            am.mode
        } catch (_: Exception) {
            return
        }
        val inCall = mode == AudioManager.MODE_IN_CALL ||
                mode == AudioManager.MODE_IN_COMMUNICATION ||
                mode == AudioManager.MODE_RINGTONE

        if (!inCall) {
            // Each step has its own try block, so one failing call does not skip the rest.
            try {
                am.stopBluetoothSco()
            } catch (_: Exception) {
            }
            try {
                am.isBluetoothScoOn = false
            } catch (_: Exception) {
            }
            try {
                if (am.mode != AudioManager.MODE_NORMAL) {
                    @Suppress("DEPRECATION")
                    am.mode = AudioManager.MODE_NORMAL
                }
            } catch (_: Exception) {
            }
            // clearCommunicationDevice exists only on API 31 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    am.clearCommunicationDevice()
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun adapter(context: Context): BluetoothAdapter? {
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return mgr?.adapter
    }

    private fun open(
        context: Context,
        adapter: BluetoothAdapter,
        device: BluetoothDevice,
        profile: Int,
        connect: Boolean
    ) {
        try {
            adapter.getProfileProxy(
                context,
                object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(connectedProfile: Int, proxy: BluetoothProfile) {
                        if (connectedProfile == profile) {
                            apply(proxy, device, connect)
                        }
                        // The proxy is closed 8 s later even when the profile did not match and
                        // nothing was applied.
                        handler.postDelayed({
                            try {
                                adapter.closeProfileProxy(connectedProfile, proxy)
                            } catch (_: Exception) {
                            }
                        }, 8000L)
                    }

                    override fun onServiceDisconnected(connectedProfile: Int) = Unit
                },
                profile
            )
        } catch (_: Exception) {
        }
    }

    private fun apply(proxy: BluetoothProfile, device: BluetoothDevice, connect: Boolean) {
        // Both setConnectionPolicy and setPriority are tried. A missing method is swallowed inside
        // invoke, so whichever one the proxy class exposes takes effect.
        invoke(proxy, "setConnectionPolicy", device, POLICY_ALLOWED)
        invoke(proxy, "setPriority", device, POLICY_ALLOWED)
        if (connect) invoke(proxy, "connect", device, null)
    }

    private fun invoke(proxy: BluetoothProfile, name: String, device: BluetoothDevice, policy: Int?) {
        try {
            // A null policy selects the overload that takes only the device, and any other value
            // selects the overload that takes the device and a primitive int. getMethod finds only
            // public methods.
            val m = if (policy == null) {
                proxy.javaClass.getMethod(name, BluetoothDevice::class.java)
            } else {
                proxy.javaClass.getMethod(name, BluetoothDevice::class.java, Int::class.javaPrimitiveType)
            }
            if (policy == null) m.invoke(proxy, device) else m.invoke(proxy, device, policy)
        } catch (_: Exception) {
        }
    }
}
