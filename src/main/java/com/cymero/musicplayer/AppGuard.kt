/*
 * Decides at startup whether the app may keep running. A debuggable build always passes.
 * Otherwise, an attached or awaited debugger, a known Frida server file, or "frida"/"xposed" in a
 * scanned process command line makes the check fail. The signing certificate is compared last,
 * when an expected value is configured. certSha256 yields the lowercase hex SHA-256 of the first
 * signer certificate, and clearAndKill ends the app's own process.
 */
package com.cymero.musicplayer

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * AppGuard — ishga tushishdagi xavfsizlik tekshiruvi.
 *
 *  • debugger ulangan yoki Frida/Xposed belgilari topilgan → false
 *  • kutilgan sertifikat berilgan va mos kelmasa → false
 */
object AppGuard {

    /**
     * Kutilgan imzo sertifikatining SHA-256 qiymati.
     * Bo'sh bo'lsa, imzo tekshirilmaydi.
     */
    const val EXPECTED_CERT_SHA256: String = ""

    private fun isDebuggableBuild(context: Context): Boolean {
        // FLAG_DEBUGGABLE mirrors the manifest's debuggable setting.
        return (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * Ilovani ishga tushiruvda chaqiriladi.
     * @return true — ilova davom etadi.
     */
    fun hardenOnStart(context: Context): Boolean {
        // Debuggable builds skip every check, so development debugging is never blocked.
        if (isDebuggableBuild(context)) return true

        // 1) Debugger ulanganmi?
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            return false
        }

        // 2) Frida/Xposed belgilari
        if (isFridaOrSuspicious()) {
            return false
        }

        // 3) Imzo tekshiruvi (faqat kutilgan qiymat berilgan bo'lsa)
        return EXPECTED_CERT_SHA256.isBlank() || signatureMatches(context)
    }

    private fun signatureMatches(context: Context): Boolean {
        return try {
            // A null certificate becomes an empty string and fails; both sides are lowercased, so
            // the hex comparison ignores case.
            val actual = certSha256(context)?.lowercase(Locale.ROOT) ?: ""
            !actual.isBlank() && actual == EXPECTED_CERT_SHA256.lowercase(Locale.ROOT)
        } catch (_: Exception) {
            // Any failure while reading the certificate counts as a mismatch.
            false
        }
    }

    /**
     * Returns null on any failure or when no signer is found.
     */
    fun certSha256(context: Context): String? = try {
        val pm = context.packageManager
        // API 28 and later use the signing-certificates flag; older versions fall back to the
        // deprecated signatures flag.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val info = pm.getPackageInfo(context.packageName, flags)
        val sig = if (Build.VERSION.SDK_INT >= 28) {
            // With multiple signers the APK content signers are used; with one signer the rotation
            // history is used, and its first entry is taken.
            val si = info.signingInfo ?: return null
            (if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory)
                ?.firstOrNull()?.toByteArray()
        } else {
            @Suppress("DEPRECATION") info.signatures?.firstOrNull()?.toByteArray()
        } ?: return null
        // Each byte becomes two hex digits, for example -1 gives "ff", so the result is 64
        // characters.
        MessageDigest.getInstance("SHA-256").digest(sig)
            .joinToString("") { "%02x".format(it) }
    } catch (_: Exception) { null }

    private fun isFridaOrSuspicious(): Boolean {
        // Frida server fayllari
        val markers = listOf(
            "/data/local/tmp/frida-server",
            "/data/local/tmp/re.frida.server",
            "/system/bin/frida-server",
            "/system/xbin/frida-server"
        )
        // Any single existing marker file is enough to fail.
        if (markers.any { File(it).exists() }) return true

        // Jarayonlarning cmdline'ida frida/xposed bormi (birinchi 64 ta)
        try {
            val dir = File("/proc")
            // Only numeric /proc entries are process IDs; names such as "self" are dropped by
            // toIntOrNull.
            val procs = dir.listFiles()?.mapNotNull { it.name.toIntOrNull() } ?: emptyList()
            // At most 64 processes are checked, in whatever order listFiles returns them.
            for (pid in procs.take(64)) {
                // An unreadable cmdline becomes an empty string; arguments are NUL-separated, but
                // a substring search still matches.
                val cmd = File("/proc/$pid/cmdline").takeIf { it.canRead() }
                    ?.readBytes()?.toString(Charsets.UTF_8)?.lowercase(Locale.ROOT).orEmpty()
                if (cmd.contains("frida") || cmd.contains("xposed")) return true
            }
        } catch (_: Exception) {}
        // Reached when no marker is found or the /proc scan throws.
        return false
    }

    /** Jarayonni darhol tugatadi */
    fun clearAndKill(context: Context) {
        // Kills only the calling process, by its own PID.
        try { android.os.Process.killProcess(android.os.Process.myPid()) } catch (_: Exception) {}
    }
}
