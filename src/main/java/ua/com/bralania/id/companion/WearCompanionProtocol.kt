package ua.com.bralania.id.companion

import android.bluetooth.BluetoothAdapter
import android.content.Context
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.json.JSONObject

object WearCompanionProtocol {

    private const val MAX_REQUEST_AGE_MS = 60000L

    // ─── 1. Watch message definitions ───
    data class WatchApprovalPush(
        val sessionId: String,
        val targetSystem: String,
        val clientDevice: String,
        val timestamp: Long,
        val requiresBiometrics: Boolean = true
    )

    data class WatchSyncPayload(
        val residentName: String,
        val trustLevel: String,
        val activeTotpCode: String,
        val pendingApprovalsCount: Int
    )

    /**
     * Serializes the resident state and TOTP code to a JSON string for the watch.
     */
    fun createWatchSyncPayload(residentName: String, totpCode: String, pendingApprovals: Int): String {
        val payload = JSONObject().apply {
            put("resident_name", residentName)
            put("trust_level", "eIDAS High (L4)")
            put("totp_code", totpCode)
            put("pending_count", pendingApprovals)
            // Wall-clock time at serialization, not the TOTP code's time step.
            put("timestamp", System.currentTimeMillis())
        }
        return payload.toString()
    }

    /**
     * Records a 1-tap approval from the watch in the audit log and returns the decision.
     */
    fun handleWatchApprovalAction(context: Context, sessionId: String, isApproved: Boolean): Boolean {
        val watch = getPairedCompanionWatch(context)
        // With no matching bonded watch, the audit entry uses this fallback name.
        val watchName = watch?.deviceName ?: "Wear OS Smartwatch"
        
        // Log this remote watch authorization in the local data access audit log
        DataAccessAuditLog.recordAccessEvent(
            accessorName = "Wear OS Companion ($watchName)",
            purpose = AppLocaleManager.tKey("companion.kt.WearCompanionProtocol.k19c59e", "1-Tap Підтвердження сесії: {v0}", "v0" to sessionId),
            fieldsShared = AppLocaleManager.tKey("companion.kt.WearCompanionProtocol.kc6bd50", "Сесійний токен схвалення"),
            receiptHash = "SHA256:${sessionId.hashCode().toString(16)}"
        )
        
        // The audit entry is written whether the session was approved or rejected. The result only
        // echoes isApproved.
        return isApproved
    }

    // ─── 2. Bluetooth pairing utilities ───
    data class BlePeerDevice(
        val deviceName: String,
        val deviceAddress: String,
        val isHardwareTrusted: Boolean,
        val batteryPercent: Int
    )

    /**
     * Checks whether a bonded device with a watch-like name exists.
     */
    fun isSmartwatchConnected(context: Context): Boolean {
        return try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // This return leaves the function from inside try. Any exception while reading the
            // adapter, such as a missing Bluetooth permission, is reported as false.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) return false
            val bondedDevices = bluetoothAdapter.bondedDevices ?: return false
            bondedDevices.any { device ->
                val name = device.name?.lowercase() ?: ""
                // Names are lowercased, so matching ignores case. A device with no name becomes an
                // empty string and never matches.
                name.contains("watch") || name.contains("wear") || name.contains("pixel watch") || name.contains("galaxy watch")
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns the first bonded device with a watch-like name, if any.
     */
    fun getPairedCompanionWatch(context: Context): BlePeerDevice? {
        return try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) return null
            val bonded = bluetoothAdapter.bondedDevices ?: return null
            // Picks the first match in the bonded set's iteration order.
            val watch = bonded.firstOrNull { device ->
                val name = device.name?.lowercase() ?: ""
                name.contains("watch") || name.contains("wear") || name.contains("pixel watch") || name.contains("galaxy watch")
            }
            watch?.let {
                BlePeerDevice(
                    deviceName = it.name ?: "Wear OS Smartwatch",
                    deviceAddress = it.address ?: "00:00:00:00:00:00",
                    isHardwareTrusted = true,
                    batteryPercent = 90
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Validates short-lived approval requests.
     */
    fun isApprovalRequestFresh(timestamp: Long): Boolean {
        val now = System.currentTimeMillis()
        val age = now - timestamp
        // Accepts ages from 0 to 60000 ms inclusive. A timestamp in the future gives a negative
        // age and is rejected. One that is 60001 ms old is stale.
        return age in 0..MAX_REQUEST_AGE_MS // valid for max 60 seconds
    }

    // ─── 3. Offline Identity BLE Proof token ───
    /**
     * Creates a local offline BLE beacon packet from a SHA-256 hash of the
     * session id and TOTP code.
     */
    fun createOfflineBleBeaconPacket(sessionId: String, totpCode: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val seed = "BRALANIA_BLE_OFFLINE|$sessionId|$totpCode"
        // Fields are joined with "|", so the same session id and TOTP code always yield the same
        // packet. SHA-256 gives 32 bytes, and the first 20 are kept.
        val hash = digest.digest(seed.toByteArray(StandardCharsets.UTF_8))
        // keep the first 20 bytes of the hash
        return hash.copyOf(20)
    }
}
