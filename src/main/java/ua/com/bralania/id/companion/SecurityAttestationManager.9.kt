package ua.com.bralania.id.companion

import android.content.Context

class SecurityAttestationManager(private val context: Context) {

    /**
     * Defaults for createdAt and expiresAt read the clock separately, so expiresAt may exceed
     * createdAt plus 86,400,000 ms (24 × 3600 × 1000) by a few milliseconds. validityText stays
     * fixed and never tracks expiresAt.
     */
    data class ActiveSession(
        val id: String,
        val deviceName: String,
        val clientApp: String,
        val ipLocation: String,
        val loginTime: String,
        val isCurrent: Boolean,
        val createdAt: Long = System.currentTimeMillis(),
        val expiresAt: Long = System.currentTimeMillis() + (24 * 3600 * 1000L), // 24h
        val validityText: String = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k951bc1", "Дійсна ще 24 год")
    )

    data class AttestationResult(
        val isRooted: Boolean,
        val isEmulator: Boolean,
        val isDebuggerAttached: Boolean,
        val isTestKeysBuild: Boolean,
        val hardwareSecurityScore: Int,
        val summary: String
    )

    /**
     * Unless given, every passkey lists all three transports.
     */
    data class EnrolledPasskey(
        val credentialId: String,
        val deviceName: String,
        val createdAt: String,
        val lastUsedAt: String,
        val isCurrentDevice: Boolean,
        val transports: List<String> = listOf("internal", "hybrid", "usb")
    )

    data class GeoFilterStatus(
        val city: String,
        val country: String,
        val ipAddress: String,
        val blockForeignLogins: Boolean,
        val requireStepUpOnNewNetwork: Boolean
    )

}
