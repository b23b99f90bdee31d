package ua.com.bralania.id.companion

// Nested data classes that hold hardware attestation reports, SSO login
// challenges, trust services and user profiles.
class SecurityAttestationManager {

    /**
     * The certificate chain defaults to an empty list.
     */
    data class HardwareAttestationReport(
        val isHardwareBacked: Boolean,
        val securityLevel: String,
        val certificateChainVerified: Boolean,
        val rollbackResistanceActive: Boolean,
        val attestationChallengeDigest: String,
        val certificateChainBase64: List<String> = emptyList()
    )

    /**
     * A challenge can be built without matchCode, matchOptions and state, which default to null.
     */
    data class SsoLoginChallenge(
        val challengeId: String,
        val nonce: String,
        val serviceName: String,
        val redirectUri: String,
        val clientIp: String,
        val clientApp: String,
        val geoLocation: String,
        val geoRiskLevel: String,
        val geoWarning: String,
        val matchCode: String? = null,
        val matchOptions: List<String>? = null,
        val state: String? = null,
        val isDeepLinkInitiated: Boolean = false
    ) {
        fun isGeoAnomaly(): Boolean {
            // Only the risk level "HIGH_ANOMALY", in any letter case, counts as an anomaly; any
            // other value, even an empty one, gives false.
            return geoRiskLevel.equals("HIGH_ANOMALY", ignoreCase = true)
        }
    }

    data class TrustService(
        val id: String,
        val name: String,
        val role: String,
        val status: String,
        val authMethod: String
    )

    data class UserProfile(
        val isAuthorized: Boolean,
        val fullName: String,
        val email: String,
        val userId: String,
        val role: String
    )
}
