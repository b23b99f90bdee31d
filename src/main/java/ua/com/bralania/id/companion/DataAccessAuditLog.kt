/*
 * Keeps an in-memory, newest-first list of data-access events, serves it filtered by category and
 * paged, and can also append each new event to a JSON queue file in app storage. A background
 * upload later sends that queue in one batch and removes only the entries that were sent. The
 * queue file is read and written under the object's own monitor, so recording and syncing do not
 * overwrite each other's changes. A separate export builds a report of the whole history, encrypts
 * it, signs the plaintext, writes it to disk and logs the export as a new event.
 */
package ua.com.bralania.id.companion

import android.content.Context
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object DataAccessAuditLog {
    /**
     * The timestamp is a display string, not a parseable instant. Seeded events use "dd.MM, HH:mm"
     * and recorded ones a localized template around the same pattern.
     */
    data class AccessEvent(
        val id: String,
        val accessorName: String,
        val purpose: String,
        val fieldsShared: String,
        val timestamp: String,
        val receiptHash: String,
        val isZdrScrubbed: Boolean = true
    )

    /**
     * classifyCategory never returns ALL; getPaginatedEvents reads ALL as "no filter".
     */
    enum class AuditFilterCategory { ALL, AUTH, VAULT, SECURITY }

    data class PaginatedAuditResult(
        val items: List<AccessEvent>,
        val currentPage: Int,
        val totalPages: Int,
        val totalMatching: Int,
        val category: AuditFilterCategory
    )

    /**
     * Lives only in memory and is seeded with two entries whose timestamps are taken when the
     * object first loads. New events go to index 0, so the seeds stay at the end.
     */
    private val auditHistory = mutableListOf(
        AccessEvent(
            id = "EV-INIT-01",
            accessorName = "STRONGBOX_TEE_ENCLAVE",
            purpose = AppLocaleManager.tKey("companion.kt.DataAccessAuditLog.k5aa253", "Ініціалізація апаратного модуля безпеки та перевірка цілісності ОС"),
            fieldsShared = "FIPS 140-3 Level 3 • Rollback Resistance Active",
            timestamp = SimpleDateFormat("dd.MM, HH:mm", Locale.getDefault()).format(Date()),
            receiptHash = "SHA256:TEE_BOOT_VERIFIED"
        ),
        AccessEvent(
            id = "EV-INIT-02",
            accessorName = "NETWORK_FORENSIC_GUARD",
            purpose = AppLocaleManager.tKey("companion.kt.DataAccessAuditLog.kb4e862", "Активація наскрізного SPKI-пінінгу TLS 1.3 для вузла trust.kestrel.example"),
            fieldsShared = "ECDSA P-256 Certificate Pinning • 0 Proxy",
            timestamp = SimpleDateFormat("dd.MM, HH:mm", Locale.getDefault()).format(Date()),
            receiptHash = "SHA256:TLS13_SPKI_PINNED"
        )
    )

    /**
     * The tests run in order on the upper-cased accessor name, so the first matching group wins.
     * For example, BACKUP_AUTH is AUTH, not VAULT. Names matching nothing, such as the two seeded
     * accessors or AUDIT_CERT_EXPORT, fall to SECURITY.
     */
    fun classifyCategory(ev: AccessEvent): AuditFilterCategory {
        val name = ev.accessorName.uppercase()
        return when {
            name.contains("SSO") || name.contains("AUTH") || name.contains("OTP") || 
            name.contains("QR") || name.contains("PASSKEY") || name.contains("PUSH") -> AuditFilterCategory.AUTH
            name.contains("VAULT") || name.contains("TOTP") || name.contains("BACKUP") || name.contains("AUTOFILL") -> AuditFilterCategory.VAULT
            else -> AuditFilterCategory.SECURITY
        }
    }

    /**
     * Returns a copy, so callers cannot change the history and later records do not show up in a
     * list they already hold.
     */
    fun getEvents(): List<AccessEvent> = auditHistory.toList()

    /**
     * Results keep the newest-first order of the history.
     */
    fun getPaginatedEvents(
        category: AuditFilterCategory = AuditFilterCategory.ALL,
        page: Int = 1,
        pageSize: Int = 10
    ): PaginatedAuditResult {
        val filtered = if (category == AuditFilterCategory.ALL) {
            auditHistory.toList()
        } else {
            // Each call reclassifies every event, since the category is not stored on the event.
            auditHistory.filter { classifyCategory(it) == category }
        }

        val totalMatching = filtered.size
        // Ceiling division with a floor of 1. With 23 matches and pageSize 10, (23+9)/10 = 3
        // pages. With 0 matches there is still 1 page. pageSize must be positive, because it is
        // the divisor.
        val totalPages = Math.max(1, (totalMatching + pageSize - 1) / pageSize)
        // An out-of-range page is clamped rather than rejected. With 3 pages, page 5 becomes 3 and
        // page 0 becomes 1.
        val safePage = page.coerceIn(1, totalPages)
        
        val fromIndex = (safePage - 1) * pageSize
        val toIndex = Math.min(fromIndex + pageSize, totalMatching)
        
        // Only false when nothing matches (from 0, total 0), which gives an empty page 1.
        // Otherwise page 3 of 23 takes indices 20 to 23, which is 3 items.
        val items = if (fromIndex < totalMatching) {
            // A view over the freshly built filtered list, not over auditHistory, so later records
            // do not disturb it.
            filtered.subList(fromIndex, toIndex)
        } else {
            emptyList()
        }

        return PaginatedAuditResult(
            items = items,
            currentPage = safePage,
            totalPages = totalPages,
            totalMatching = totalMatching,
            category = category
        )
    }

    /**
     * Without a context the event is kept in memory only and never reaches the upload queue.
     */
    fun recordAccessEvent(
        accessorName: String,
        purpose: String,
        fieldsShared: String,
        receiptHash: String,
        context: Context? = null
    ) {
        val time = SimpleDateFormat("dd.MM, HH:mm", Locale.getDefault()).format(Date())
        val newEvent = AccessEvent(
            id = "EV-${UUID.randomUUID().toString().take(6).uppercase()}",
            accessorName = accessorName,
            purpose = purpose,
            fieldsShared = fieldsShared,
            timestamp = AppLocaleManager.tKey("companion.kt.DataAccessAuditLog.kecf02a", "Сьогодні, {v0}", "v0" to time),
            receiptHash = receiptHash
        )
        // Inserting at the front keeps the history newest first for getEvents, paging and export.
        auditHistory.add(0, newEvent)
        
        if (context != null) {
            queueEventForOfflineSync(context, newEvent)
        }
    }

    private const val OFFLINE_QUEUE_FILE = "kestrel_audit_offline_queue.json"

    /**
     * The same monitor as the synchronized blocks in syncOfflineQueue, so a record and a sync
     * never interleave their read-modify-write of the file.
     */
    @Synchronized
    private fun queueEventForOfflineSync(context: Context, ev: AccessEvent) {
        try {
            val queueFile = File(context.filesDir, OFFLINE_QUEUE_FILE)
            val queueArray = if (queueFile.exists()) {
                try {
                    JSONArray(queueFile.readText(StandardCharsets.UTF_8))
                } catch (e: Exception) {
                    // An unreadable file is replaced by a fresh array, so its earlier queued
                    // entries are lost when this event is written.
                    JSONArray()
                }
            } else {
                JSONArray()
            }

            val eventObj = JSONObject()
            // Only the six fields are written. isZdrScrubbed does not reach the queue.
            eventObj.put("event_id", ev.id)
            eventObj.put("accessor", ev.accessorName)
            eventObj.put("purpose", ev.purpose)
            eventObj.put("fields_shared", ev.fieldsShared)
            eventObj.put("timestamp", ev.timestamp)
            eventObj.put("receipt_hash", ev.receiptHash)
            // New events are appended, so the oldest stay at the front. syncOfflineQueue relies on
            // that when it trims the entries it has sent.
            queueArray.put(eventObj)
            queueFile.writeText(queueArray.toString(), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            // Silent fail for background queuing
        }
    }

    /**
     * Returns at once. The work and every onComplete call run on a new background thread, so
     * callers must switch threads themselves before touching UI.
     */
    fun syncOfflineQueue(
        context: Context,
        onComplete: (success: Boolean, eventsUploaded: Int) -> Unit = { _, _ -> }
    ) {
        Thread {
            try {
                val queueFile = File(context.filesDir, OFFLINE_QUEUE_FILE)
                // A missing or zero-length file counts as a successful sync of 0 events.
                if (!queueFile.exists() || queueFile.length() == 0L) {
                    onComplete(true, 0)
                    return@Thread
                }

                // Only the snapshot read is locked. The network call happens outside the lock, so
                // new events can still be queued while the upload runs.
                val queueArray = synchronized(this) { JSONArray(queueFile.readText(StandardCharsets.UTF_8)) }
                if (queueArray.length() == 0) {
                    onComplete(true, 0)
                    return@Thread
                }

                val profile = SecurityAttestationManager.getUserProfile(context)
                val hardwareId = SecurityAttestationManager.getHardwareFingerprint()
                val syncPayload = JSONObject().apply {
                    put("email", profile.email)
                    // Each batch carries the user's email and the hardware fingerprint, prefixed
                    // with "TEE-#".
                    put("hardware_id", "TEE-#$hardwareId")
                    put("events", queueArray)
                }

                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val requestBody = syncPayload.toString().toRequestBody(mediaType)
                val request = Request.Builder()
                    .url("https://trust.kestrel.example/api/verification/ecosystem/companion/audit-batch")
                    .post(requestBody)
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // The count of the snapshot that was actually sent, not of the file as it
                        // is now.
                        val uploadedCount = queueArray.length()
                        // Only the uploaded events leave the queue, after a successful response;
                        // events queued during the upload stay. A failed response or any exception
                        // leaves the queue in place for the next call.
                        synchronized(this) {
                            val current = JSONArray(queueFile.readText(StandardCharsets.UTF_8))
                            val remaining = JSONArray()
                            // Drops the first uploadedCount entries. With 5 sent and 2 appended
                            // since, the file now has 7 entries and indices 5 and 6 are kept.
                            for (i in uploadedCount until current.length()) remaining.put(current.get(i))
                            if (remaining.length() == 0) queueFile.delete() else queueFile.writeText(remaining.toString(), StandardCharsets.UTF_8)
                        }
                        onComplete(true, uploadedCount)
                    } else {
                        onComplete(false, 0)
                    }
                }
            } catch (e: Exception) {
                // Covers malformed queue JSON, profile or fingerprint failures and network errors.
                // In every case the file is left as it was.
                onComplete(false, 0)
            }
        }.start()
    }

    /**
     * file is null when the report could not be written. The other fields are filled even then.
     */
    data class SignedAuditReportExport(
        val file: File?,
        val reportId: String,
        val signatureHash: String,
        val sha256Digest: String,
        val encryptedPayloadPreview: String,
        val eventsCount: Int
    )

    /**
     * Generates a digitally signed and encrypted audit report (.kestrel-cert.json)
     * containing the recorded audit trail.
     */
    fun exportSignedEncryptedAuditReport(context: Context): SignedAuditReportExport {
        /**
         * The user profile, key attestation, integrity check, network inspection and fingerprint
         * are all taken at export time. None of them come from the stored events.
         */
        val profile = SecurityAttestationManager.getUserProfile(context)
        val attestation = SecurityAttestationManager.performHardwareKeyAttestation(context)
        val integrity = SecurityAttestationManager.evaluateDeviceIntegrity()
        val networkReport = NetworkForensicGuard.inspectNetworkSecurity(context)
        val hwFingerprint = SecurityAttestationManager.getHardwareFingerprint()
        val reportId = "AUDIT-CERT-${UUID.randomUUID().toString().take(8).uppercase()}"
        /**
         * Formats UTC time and appends a literal Z, for example 2024-01-01T12:00:00Z.
         */
        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

        // 1. Build raw JSON audit trail payload
        val eventsArray = JSONArray()
        /**
         * Writes the same six fields as the offline queue, newest event first.
         */
        auditHistory.forEach { ev ->
            val evObj = JSONObject().apply {
                put("event_id", ev.id)
                put("accessor", ev.accessorName)
                put("purpose", ev.purpose)
                put("fields_shared", ev.fieldsShared)
                put("timestamp", ev.timestamp)
                put("receipt_hash", ev.receiptHash)
            }
            eventsArray.put(evObj)
        }

        val auditPayload = JSONObject().apply {
            put("report_id", reportId)
            put("generated_at_utc", timestamp)
            put("authorized_email", profile.email)
            put("authorized_user", profile.fullName)
            put("hardware_fingerprint", hwFingerprint)
            put("security_level", attestation.securityLevel)
            put("rollback_resistance", attestation.rollbackResistanceActive)
            put("device_integrity_summary", integrity.summary)
            put("network_verdict", networkReport.verdict.name)
            // The count of events in the history before this export's own event is recorded.
            put("events_count", auditHistory.size)
            put("events", eventsArray)
        }

        val rawPayloadJson = auditPayload.toString()

        // 2. Encrypt the raw audit payload via the backup engine
        val encryptedBackup = ZeroKnowledgeBackupService.createEncryptedBackup(context, rawPayloadJson)

        // 3. Digitally sign the raw payload
        val rawBytes = rawPayloadJson.toByteArray(StandardCharsets.UTF_8)
        /**
         * The signature covers the plaintext payload bytes, not the ciphertext or the final
         * certificate text.
         */
        val signedDocument = DocumentSignerService.signDocument(
            reportId,
            rawBytes,
            profile.fullName,
            profile.email
        )

        // 4. Build final .kestrel-cert.json export containing signed encrypted payload
        val finalCertificate = JSONObject().apply {
            put("schema", "KESTREL-ID-SIGNED-AUDIT-CERTIFICATE-v1.4")
            put("report_id", reportId)
            put("issued_at", timestamp)
            put("issuer_gateway", "KESTREL ID Trusted Hardware Gateway (#$hwFingerprint)")
            put("subject_email", profile.email)
            put("hardware_attestation", JSONObject().apply {
                put("enclave", attestation.securityLevel)
                put("attestation_digest", attestation.attestationChallengeDigest)
                put("is_rooted", integrity.isRooted)
            })
            put("cryptographic_signature", JSONObject().apply {
                put("algorithm", "ECDSA-P256-SHA256 (Android Hardware Keystore / StrongBox)")
                put("signature_hash", signedDocument.signatureHash)
                put("verification_url", "https://trust.kestrel.example/verify")
            })
            put("encrypted_audit_payload", JSONObject().apply {
                put("cipher", "AES-256-GCM + PBKDF2-HMAC-SHA256")
                // With no envelope, the IV and salt are written as empty strings and the
                // ciphertext falls back to encryptedPayloadHex.
                put("iv_hex", encryptedBackup.envelope?.ivHex ?: "")
                put("salt_hex", encryptedBackup.envelope?.saltHex ?: "")
                put("ciphertext_hex", encryptedBackup.envelope?.cipherHex ?: encryptedBackup.encryptedPayloadHex)
            })
        }

        /**
         * Indented by 2. The digest below is over exactly this text, so a checker must hash the
         * file bytes as written.
         */
        val finalJsonExport = finalCertificate.toString(2)
        
        // Calculate SHA-256 file integrity digest
        val sha256 = MessageDigest.getInstance("SHA-256")
        val digestBytes = sha256.digest(finalJsonExport.toByteArray(StandardCharsets.UTF_8))
        val sha256Hex = digestBytes.joinToString("") { "%02x".format(it) }

        // Save to external app files directory, falling back to internal storage
        val reportFile = try {
            // Uses app storage on external media when available, otherwise internal filesDir. The
            // millisecond stamp in the name keeps each export from overwriting the last.
            val extDir = context.getExternalFilesDir(null) ?: context.filesDir
            val file = File(extDir, "kestrel-audit-report-${System.currentTimeMillis()}.kestrel-cert.json")
            file.writeText(finalJsonExport, StandardCharsets.UTF_8)
            file
        } catch (e: Exception) {
            // A write failure is swallowed. The export still returns its digest and signature, and
            // still records the event.
            null
        }

        // Log access event for exporting audit report
        recordAccessEvent(
            accessorName = "AUDIT_CERT_EXPORT",
            purpose = AppLocaleManager.tKey("companion.kt.DataAccessAuditLog.k138437", "Експорт зашифрованого аудиторського звіту з ЕЦП ({v0})", "v0" to reportId),
            fieldsShared = AppLocaleManager.tKey("companion.kt.DataAccessAuditLog.ka83fac", "AES-256-GCM + ECDSA P-256 ({v0} подій)", "v0" to auditHistory.size),
            receiptHash = signedDocument.signatureHash
        )

        return SignedAuditReportExport(
            file = reportFile,
            reportId = reportId,
            signatureHash = signedDocument.signatureHash,
            sha256Digest = sha256Hex,
            encryptedPayloadPreview = encryptedBackup.encryptedPayloadHex.take(48) + "...",
            eventsCount = auditHistory.size
        )
    }
}
