/*
 * Decides how the app links to a car or TV. plan() picks a clip route or Bluetooth media,
 * prefersClip() and namesMatch() compare a tapped device name with the available clip route names,
 * and canConnectDevice() filters Bluetooth devices by name and class. The looksLike helpers guess
 * the device kind from name keywords or from the Bluetooth class. Nothing is stored between calls;
 * each name check lowercases its input, and namesMatch also turns punctuation into spaces before
 * comparing.
 */
package com.cymero.musicplayer.utils

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice

object CarLinkPolicy {
    enum class Kind { CLIP, BLUETOOTH_MEDIA }

    /**
     * Result of plan(). Only kind depends on the input; the other three flags are the same in
     * every plan.
     */
    data class Plan(
        val kind: Kind,
        val connectMedia: Boolean,
        val allowPhone: Boolean,
        val startCall: Boolean,
    )

    /**
     * Aliases of platform constants, used by the low-energy rule in canConnectDevice.
     */
    private const val DEVICE_TYPE_LE = BluetoothDevice.DEVICE_TYPE_LE
    private const val MAJOR_AUDIO_VIDEO = BluetoothClass.Device.Major.AUDIO_VIDEO

    /**
     * namesMatch never accepts these as the shorter side of a partial match, so a bare "audio"
     * does not match every audio device.
     */
    private val GENERIC = setOf(
        "car", "auto", "bluetooth", "android", "wifi", "display", "screen", "audio",
        "video", "music", "phone", "speaker", "wireless", "cast", "smart", "stereo",
        "media", "hfp", "a2dp",
    )
    /**
     * Compared with the trimmed, lowercased name. A name equal to an entry is rejected; a name
     * that merely contains one is not.
     */
    private val JUNK_NAMES = setOf(
        "phone", "default", "hdmi", "speaker", "dock", "dock speaker", "this device",
        "bluetooth", "cast", "unknown", "null", "n/a", "test", "ტელეფონი",
    )

    /**
     * canConnectDevice rejects these major classes whatever the device type.
     */
    private val BLOCKED_MAJORS = setOf(
        BluetoothClass.Device.Major.COMPUTER, BluetoothClass.Device.Major.PHONE,
        BluetoothClass.Device.Major.PERIPHERAL, BluetoothClass.Device.Major.IMAGING,
        BluetoothClass.Device.Major.WEARABLE, BluetoothClass.Device.Major.TOY,
        BluetoothClass.Device.Major.HEALTH,
    )

    /**
     * connectMedia, allowPhone and startCall are fixed; clipAvailable only chooses the kind.
     */
    fun plan(clipAvailable: Boolean): Plan = Plan(
        kind = if (clipAvailable) Kind.CLIP else Kind.BLUETOOTH_MEDIA,
        connectMedia = true,
        allowPhone = true,
        startCall = false,
    )

    fun prefersClip(
        clipNames: List<String>,
        tappedName: String,
        tappedIsClip: Boolean,
    ): Boolean {
        // The checks run in order. A tapped clip wins, no clip names means false, and a TV- or
        // car-looking name prefers the clip even without a name match. Only after that are the
        // names compared.
        if (tappedIsClip) return true
        if (clipNames.isEmpty()) return false
        if (looksLikeTvOrDisplay(tappedName) || looksLikeCarDisplay(tappedName)) return true
        // Example: clip "Bedroom Display" and tapped "bedroom tv" match through namesMatch once
        // the device words are stripped.
        return clipNames.any { namesMatch(it, tappedName) || it.equals(tappedName, ignoreCase = true) }
    }

    fun looksLikeCarDisplay(name: String): Boolean {
        val n = name.lowercase()
        // Keyword test on the lowercased name. "kia" counts at the start or when followed by a
        // space, and car or auto count only as whole words, so "scary" or "autumn" do not match.
        return n.contains("dilink") ||
            n.contains("hicar") ||
            n.contains("carlink") ||
            n.contains("carlife") ||
            n.contains("android auto") ||
            n.contains("mazda") ||
            n.contains("toyota") ||
            n.contains("hyundai") ||
            n.contains("kia ") ||
            n.startsWith("kia") ||
            n.contains("byd") ||
            n.contains("მანქან") ||
            Regex("""\b(car|auto)\b""").containsMatchIn(n)
    }

    /**
     * Example: "Kitchen" and "Kitchen Speaker" normalize to "kitchen" and "kitchen speaker". The
     * shorter one has 7 characters, is not generic and starts the longer one as a word, so the
     * result is true. "Audio" and "Audio Room" give false because "audio" is in GENERIC.
     */
    fun namesMatch(left: String, right: String): Boolean {
        val a = normalize(left)
        val b = normalize(right)
        if (a.isEmpty() || b.isEmpty()) return false
        if (a == b) return true
        // short is the shorter normalized name; when both have the same length it is a.
        val (short, long) = if (a.length <= b.length) a to b else b to a
        if (short.length < 3 || short in GENERIC) return false
        val wordBoth = long.startsWith("$short ") ||
            long.endsWith(" $short") ||
            long.contains(" $short ")
        if (wordBoth) return true
        // Fallback: remove device words, then accept equality or containment. For example,
        // "bedroom display" and "bedroom tv" both become "bedroom".
        val strippedA = stripDeviceWords(a)
        val strippedB = stripDeviceWords(b)
        // Leftovers shorter than four characters are refused, so containment never rests on one to
        // three characters.
        if (strippedA.length < 4 || strippedB.length < 4) return false
        return strippedA == strippedB ||
            strippedA.contains(strippedB) ||
            strippedB.contains(strippedA)
    }

    /**
     * Removes whole words only, so "smarttv" keeps its letters because tv is not a separate word
     * there. Spaces are then collapsed and trimmed.
     */
    private fun stripDeviceWords(value: String): String =
        value.replace(
            Regex("""\b(tv|television|bluetooth|audio|wireless|display|smart|speaker|cast|screen)\b"""),
            " ",
        ).replace(Regex("""\s+"""), " ").trim()

    /**
     * Example: an LE device with a wearable major class fails the LE rule, a classic device named
     * "Phone" fails on JUNK_NAMES, and "X" fails the length check.
     */
    fun canConnectDevice(name: String, majorClass: Int, deviceType: Int): Boolean {
        val clean = name.trim()
        if (clean.length < 2) return false
        if (clean.lowercase() in JUNK_NAMES) return false
        if (deviceType == DEVICE_TYPE_LE && majorClass != MAJOR_AUDIO_VIDEO) return false
        if (majorClass in BLOCKED_MAJORS) return false
        return true
    }

    private fun normalize(value: String): String =
        value.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    /**
     * These are plain substring tests, so any name containing "tv" anywhere counts; "lg" counts
     * only as a whole word.
     */
    fun looksLikeTvOrDisplay(name: String): Boolean {
        val n = name.lowercase()
        return n.contains("tv") ||
            n.contains("television") ||
            n.contains("tizen") ||
            n.contains("samsung") ||
            n.contains("bravia") ||
            n.contains("vidaa") ||
            n.contains("webos") ||
            n.contains("smart view") ||
            n.contains("miracast") ||
            n.contains("wireless display") ||
            n.contains("ტელევიზ") ||
            n.contains("უსადენო ეკრანი") ||
            n.contains("tcl") ||
            n.contains("google tv") ||
            n.contains("android tv") ||
            n.contains("chromecast") ||
            n.contains("hisense") ||
            n.contains("mi box") ||
            n.contains("mi tv") ||
            n.contains("roku") ||
            n.contains("fire tv") ||
            Regex("""\blg\b""").containsMatchIn(n)
    }

    /**
     * Every keyword here also appears in looksLikeTvOrDisplay, so a true result here is also true
     * there.
     */
    fun looksLikeCastOnlyTv(name: String): Boolean {
        val n = name.lowercase()
        return n.contains("tcl") ||
            n.contains("google tv") ||
            n.contains("android tv") ||
            n.contains("chromecast") ||
            n.contains("mi box") ||
            n.contains("roku") ||
            n.contains("fire tv")
    }

    // Audio/video Bluetooth classes: set-top box, video monitor, display with loudspeaker, video conferencing
    fun looksLikeTvBluetoothClass(deviceClass: Int): Boolean = when (deviceClass) {
        // Compares full device-class values, so callers pass BluetoothClass.deviceClass rather
        // than the major class.
        BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX,
        BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR,
        BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER,
        BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING,
            -> true
        else -> false
    }
}
