/*
 * Gets Robolectric's application ready for the app's playback. Sessions still registered in the
 * static session map are released. A binder is registered that creates PlaybackService on first
 * lookup, and a pass-through H.264 decoder is added to the codec list.
 */
package com.cymero.musicplayer

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * What Robolectric, the host, leaves to its caller: on a device, binding PlaybackService creates
 * it and hands over its binder. Here the service is created when the first binding connects, so
 * that PlayerManager's MediaController reaches the real session. Each test is a new process on a
 * device: the sessions that earlier tests' services left open go with their processes. A device
 * also has an H.264 decoder: here it is Robolectric's MediaCodec shadow, which hands each frame on.
 */
object Host {
    /**
     * Call this before any activity or controller binds PlaybackService. The private static
     * session map is read by reflection, and every session in it is released first, so none from
     * earlier tests stays registered.
     */
    fun runBoundServices(app: Application) {
        (MediaSession::class.java.getDeclaredField("SESSION_ID_TO_SESSION_MAP").apply { isAccessible = true }
            .get(null) as Map<*, *>).values.toList().forEach { (it as MediaSession).release() }
        val component = ComponentName(app, PlaybackService::class.java)
        // Only queryLocalInterface is forwarded to the service, so only callers that ask for a
        // local interface reach it.
        val binder = object : Binder() {
            // lazy defers building the service until the first lookup and builds it at most once
            // per call of runBoundServices.
            val service: IBinder by lazy {
                val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
                // The !! fails the run if onBind returns null.
                Robolectric.buildService(PlaybackService::class.java, intent).create().get().onBind(intent)!!
            }
            override fun queryLocalInterface(descriptor: String): IInterface? = service.queryLocalInterface(descriptor)
        }
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        // The config gives 64 * 1024 = 65536-byte input and output buffers and copies each input
        // buffer to the output unchanged.
        ShadowMediaCodec.addDecoder("host.avc.decoder", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
        // Lists the decoder for AVC baseline, main and high profiles at level 5.1 with flexible
        // YUV 4:2:0 output, so lookups by format and profile can find it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) })
                .setProfileLevels(intArrayOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
                    .map { p -> CodecProfileLevel().apply { profile = p; level = CodecProfileLevel.AVCLevel51 } }.toTypedArray())
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
    }
}
