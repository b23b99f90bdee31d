package ua.com.bralania.id.companion

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.File
import java.net.NetworkInterface
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * NetworkForensicGuard: Network Communication Integrity & MITM Hardening.
 * Performs active runtime checks to verify that network confidentiality and integrity
 * are not compromised by user-installed certificates, rogue proxies, or unauthorized VPNs.
 */
object NetworkForensicGuard {

    private const val TAG = "NetworkForensicGuard"

    data class NetworkAuditReport(
        val isCleartextBlocked: Boolean,
        val isProxyDetected: Boolean,
        val isUserCaDetected: Boolean,
        val isHomeCaAllowlisted: Boolean,
        val isVpnSniffingSuspected: Boolean,
        val activeInterfaceNames: List<String>,
        val verdict: NetworkSecurityVerdict,
        val caDiagnostics: String = "",
        val timestamp: Long = System.currentTimeMillis()
    )

    enum class NetworkSecurityVerdict {
        HARDENED_AND_SECURE,
        WARNING_PROXY_DETECTED,
        CRITICAL_INTERCEPTION_SUSPECTED
    }

    /**
     * Runs a comprehensive network auditing scan for traffic interception indicators.
     */
    fun inspectNetworkSecurity(context: Context): NetworkAuditReport {
        // 1. Check for active System/Network Proxies (MITM indication)
        val proxyActive = isProxyConfigured(context)
        
        // 2. Scan the user trust store for suspicious user-installed CAs (Rogue proxy indicators)
        val caInspection = inspectUserCertificates()
        val userCaInstalled = caInspection.hasUntrustedCa
        
        // 3. Check for Man-in-the-Middle VPN or Packet Interception routing
        val vpnSniffing = isSniffingVpnActive(context)
        
        // 4. Verdict determination
        val verdict = when {
            userCaInstalled || (proxyActive && vpnSniffing) -> NetworkSecurityVerdict.CRITICAL_INTERCEPTION_SUSPECTED
            proxyActive || vpnSniffing -> NetworkSecurityVerdict.WARNING_PROXY_DETECTED
            else -> NetworkSecurityVerdict.HARDENED_AND_SECURE
        }
        
        if (verdict != NetworkSecurityVerdict.HARDENED_AND_SECURE) {
            Log.w(TAG, "Network audit warning: verdict=$verdict, proxy=$proxyActive, untrustedCA=$userCaInstalled, homeCA=${caInspection.isHomeCaAllowlisted}, vpn=$vpnSniffing")
            DataAccessAuditLog.recordAccessEvent(
                accessorName = "NETWORK_FORENSIC_GUARD",
                purpose = "NETWORK_INTEGRITY_CHECK",
                fieldsShared = "Verdict: $verdict (Proxy: $proxyActive, UntrustedCA: $userCaInstalled, HomeCA: ${caInspection.isHomeCaAllowlisted})",
                receiptHash = "SHA256:NET_INTEGRITY_REPORT"
            )
        }

        return NetworkAuditReport(
            isCleartextBlocked = true,
            isProxyDetected = proxyActive,
            isUserCaDetected = userCaInstalled,
            isHomeCaAllowlisted = caInspection.isHomeCaAllowlisted,
            isVpnSniffingSuspected = vpnSniffing,
            activeInterfaceNames = getActiveNetworkInterfaces(),
            verdict = verdict,
            caDiagnostics = caInspection.diagnostics
        )
    }

    /**
     * Detects if a system-level proxy or local routing redirection is active.
     */
    fun isProxyConfigured(context: Context): Boolean {
        try {
            // Check System Properties
            val proxyHost = System.getProperty("http.proxyHost")
            val proxyPort = System.getProperty("http.proxyPort")
            if (!proxyHost.isNullOrEmpty() && !proxyPort.isNullOrEmpty()) return true

            // Check ConnectivityManager Default Proxy
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val defaultProxy = connectivityManager?.defaultProxy
            if (defaultProxy != null && !defaultProxy.host.isNullOrEmpty()) {
                return true
            }
        } catch (e: Exception) {}
        return false
    }

    data class CaInspectionResult(
        val hasUntrustedCa: Boolean,
        val isHomeCaAllowlisted: Boolean,
        val diagnostics: String
    )

    /**
     * Enumerates the Android user trust store to scan for custom root certificates.
     * Allows custom certificates whose Subject or Issuer DN holds a private LAN network keyword (e.g. .lan, home, local)
     * as a whole word, a host name ending in it, or an address starting with it.
     */
    fun inspectUserCertificates(): CaInspectionResult {
        val diagnosticsList = mutableListOf<String>()
        var totalUserCa = 0
        var untrustedCa = 0
        var allowlistedCa = 0
        
        val allowlistKeywords = listOf(".lan", "lan", "home", "exnet", "examplecorp", "local", "internal", "192.168.", "10.", "homelab")
        fun isAllowlisted(dn: String) = dn.split(Regex("[^a-z0-9.-]+")).any { word ->
            allowlistKeywords.any { keyword ->
                when {
                    keyword.endsWith(".") -> word.startsWith(keyword)
                    keyword.startsWith(".") -> word.endsWith(keyword)
                    else -> word == keyword || word.endsWith(".$keyword")
                }
            }
        }
        
        try {
            val keyStore = KeyStore.getInstance("AndroidCAStore")
            keyStore.load(null)
            
            val aliases = keyStore.aliases()
            while (aliases.hasMoreElements()) {
                val alias = aliases.nextElement()
                if (alias.startsWith("user:")) {
                    totalUserCa++
                    val cert = keyStore.getCertificate(alias) as? X509Certificate
                    
                    if (cert != null) {
                        val subjectDn = cert.subjectDN?.name ?: ""
                        val issuerDn = cert.issuerDN?.name ?: ""
                        val combined = (subjectDn + " " + issuerDn).lowercase()
                        
                        val isAllowed = isAllowlisted(combined)
                        
                        if (isAllowed) {
                            allowlistedCa++
                            diagnosticsList.add(AppLocaleManager.tKey("companion.kt.NetworkForensicGuard.k32223b", "Власний CA (.lan)"))
                        } else {
                            untrustedCa++
                            val caName = subjectDn.split(",").find { it.trim().startsWith("CN=") }?.trim() ?: "Rogue CA"
                            diagnosticsList.add(caName)
                        }
                    } else {
                        // Certificates that are not X.509 count as untrusted
                        untrustedCa++
                    }
                }
            }
        } catch (e: Exception) {
            // Keystore enumeration stops at the first failure
        }
        
        // Filesystem Enumeration of /data/misc/user/0/cacerts-added/, only when the keystore reported no user CAs
        val customCaFiles = if (totalUserCa == 0) {
            try {
                val dir = File("/data/misc/user/0/cacerts-added")
                if (dir.exists() && dir.isDirectory) {
                    dir.listFiles()
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        
        if (customCaFiles != null && customCaFiles.isNotEmpty()) {
            totalUserCa = customCaFiles.size
            
            val cf = try {
                CertificateFactory.getInstance("X.509")
            } catch (e: Exception) {
                null
            }
            
            if (cf != null) {
                for (file in customCaFiles) {
                    try {
                        file.inputStream().use { stream ->
                            val cert = cf.generateCertificate(stream) as? X509Certificate
                            if (cert != null) {
                                val subjectDn = cert.subjectDN?.name ?: ""
                                val issuerDn = cert.issuerDN?.name ?: ""
                                val combined = (subjectDn + " " + issuerDn).lowercase()
                                val isAllowed = isAllowlisted(combined)
                                if (isAllowed) {
                                    allowlistedCa++
                                } else {
                                    untrustedCa++
                                }
                            } else {
                                untrustedCa++ // Non-X.509 entries count as untrusted
                            }
                        }
                    } catch (e: Exception) {
                        untrustedCa++ // Unreadable or unparsable files count as untrusted
                    }
                }
            }
        }
        
        val hasUntrustedCa = untrustedCa > 0
        val isHomeCaAllowlisted = totalUserCa > 0 && untrustedCa == 0

        val diagnosticsResult = when {
            hasUntrustedCa -> AppLocaleManager.tKey("companion.kt.NetworkForensicGuard.k3a6374", "Сторонній перехоплюючий CA ({v0})", "v0" to untrustedCa)
            isHomeCaAllowlisted -> AppLocaleManager.tKey("companion.kt.NetworkForensicGuard.kaf985f", "Власний CA (.lan) дозволено ({v0})", "v0" to allowlistedCa)
            else -> AppLocaleManager.tKey("companion.kt.NetworkForensicGuard.k332bc9", "Недовірених CA не виявлено")
        }
        
        return CaInspectionResult(
            hasUntrustedCa = hasUntrustedCa,
            isHomeCaAllowlisted = isHomeCaAllowlisted,
            diagnostics = diagnosticsResult
        )
    }

    /**
     * Helper check to verify if an untrusted user-installed CA certificate exists in the trust store.
     */
    fun hasUserInstalledCertificates(): Boolean {
        return inspectUserCertificates().hasUntrustedCa
    }

    /**
     * Checks whether the active network is routed through a VPN transport.
     */
    fun isSniffingVpnActive(context: Context): Boolean {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val activeNetwork = connectivityManager?.activeNetwork ?: return false
            val caps = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Retrieves all active network interfaces to inspect routing profiles.
     */
    private fun getActiveNetworkInterfaces(): List<String> {
        val list = mutableListOf<String>()
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val nif = interfaces.nextElement()
                if (nif.isUp && !nif.isLoopback) {
                    list.add(nif.name)
                }
            }
        } catch (e: Exception) {}
        return list
    }
}
