package ua.com.bralania.id.companion

import android.content.Context
import android.util.Log
import java.util.UUID

object CanaryTokenGuard {
    private const val TAG = "CanaryTokenGuard"

    // Canary credentials start with this prefix
    const val CANARY_ID_PREFIX = "canary_trap_bralania_"

    // Active monitored canary IDs in memory
    private val activeCanaryIds = mutableSetOf<String>()

    // Create a trap item that looks highly enticing to attackers (e.g. root server keys, admin accounts)
    fun createDecoyVaultItem(): VaultItem {
        val uuid = UUID.randomUUID().toString()
        val trapId = CANARY_ID_PREFIX + uuid.substring(0, 8)
        activeCanaryIds.add(trapId)

        return VaultItem(
            id = trapId,
            title = "BRALANIA Internal Root CA Admin",
            category = VaultCategory.SERVER_KEY,
            username = "sec-canary-operator@corp.example",
            encryptedPasswordCipherHex = "e404b1ec8148831c115ac4c5f8b91b1bd61684", // Looks like a deep server access key
            passwordIvHex = "a1b2c3d4e5f60718293a4b5c", // Deep decryption keys entry
            websiteUrl = "https://trust.example/internal-canary-probe",
            null,
            null,
            null,
            null,
            System.currentTimeMillis() - 86400000L,
            System.currentTimeMillis()
        )
    }

    // Check if an item ID accessed is a canary trap item
    fun inspectAccess(context: Context, itemId: String, accessorContext: String): Boolean {
        val isCanary = itemId.startsWith(CANARY_ID_PREFIX) || activeCanaryIds.contains(itemId)
        if (isCanary) {
            triggerTripwire(context, itemId, accessorContext)
            return false // Block access
        }
        return true
    }

    // Trip the canary tripwire
    private fun triggerTripwire(context: Context, canaryId: String, accessor: String) {
        Log.e(TAG, "CRITICAL: Canary honeytoken [$canaryId] tripped by: $accessor")

        // Log to forensic tamper seal history
        DataAccessAuditLog.recordAccessEvent(
            accessorName = accessor,
            purpose = "CANARY_BREACH_DETECTED",
            fieldsShared = "Honeytoken ID: $canaryId",
            receiptHash = "SHA256:TAMPER_ALERT"
        )

        // Scrub clipboard to eliminate any copied sensitive paste data immediately
        ClipboardAutoScrubber.scrubNow(context)

        // Zeroize all in-memory secrets
        SecurePasswordVaultService.zeroizeMemoryCache()
    }
}
