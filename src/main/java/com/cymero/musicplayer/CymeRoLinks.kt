package com.cymero.musicplayer

/**
 * CymeRo-ის ბმულები.
 *
 * ველები, რომლებიც შეიძლება ცარიელი იყოს (მაშინ build-ის მნიშვნელობა გამოიყენება):
 * - [PRIVACY_POLICY_URL]: ცარიელზე [BuildConfig.PRIVACY_POLICY_URL];
 * - [FEATURE_CONFIG_URL]: ცარიელზე [BuildConfig.CYMERO_PUBLIC_FEATURES_URL].
 */
object CymeRoLinks {

    /**
     * Left blank, ping falls back to the cymero_analytics_url string resource.
     */
    const val ANALYTICS_URL: String = ""

    const val APP_DOWNLOAD_URL: String =
        "https://cymero.example"

    /**
     * Same URL as FEATURE_CONFIG_URL; both are read from one remote JSON.
     */
    val UPDATE_MANIFEST_URL: String get() =
        REMOTE_CONFIG

    const val PRIVACY_POLICY_URL: String = ""

    val FEATURE_CONFIG_URL: String get() =
        REMOTE_CONFIG

    /** Shared remote JSON used for both the update manifest and the feature config. */
    private val REMOTE_CONFIG get() =
        System.getProperty("cymero.config.url", "https://raw.githubusercontent.com/example-owner/cymero-config/refs/heads/main/config.json")

    /**
     * A non-blank constant wins over BuildConfig; the trimmed result may still be empty.
     */
    fun privacyPolicyUrl(): String {
        val t = PRIVACY_POLICY_URL.trim()
        if (t.isNotEmpty()) return t
        return BuildConfig.PRIVACY_POLICY_URL.trim()
    }

    fun featureConfigUrl(): String {
        val t = FEATURE_CONFIG_URL.trim()
        if (t.isNotEmpty()) return t
        return BuildConfig.CYMERO_PUBLIC_FEATURES_URL.trim()
    }
}
