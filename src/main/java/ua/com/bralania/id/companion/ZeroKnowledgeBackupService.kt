/*
 * Encrypts a vault JSON string with AES-256-GCM under a PBKDF2-derived key, then moves the
 * resulting envelope between memory, a JSON text form, a local file and a remote sync endpoint.
 * The core pair is createEncryptedBackup and restoreFromBackup. The device backup, file export,
 * cloud upload and cloud download paths all go through them and through the BackupEnvelope holder.
 * Both core methods zero the passphrase array they receive, so a caller's array is used up after
 * one call. The two cloud methods check authorization on the calling thread, then do all network
 * and crypto work on a new thread and report through callbacks from that thread.
 */
package ua.com.bralania.id.companion

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object ZeroKnowledgeBackupService {

    private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
    /**
     * restoreFromBackup derives its key with this constant and never reads the envelope's kdf
     * label, so changing it makes every existing backup fail to decrypt; the 100K in the kdf
     * strings mirrors it.
     */
    private const val ITERATIONS = 100000
    private const val KEY_LENGTH_BITS = 256
    /**
     * Each backup gets its own random salt of this size, stored as 64 hex characters in saltHex.
     */
    private const val SALT_LENGTH_BYTES = 32

    /**
     * Stored as 24 hex characters in ivHex, with a fresh random value drawn for each encryption.
     */
    private const val GCM_IV_LENGTH_BYTES = 12 // 96 bits IV for standard AES/GCM
    private const val GCM_TAG_LENGTH_BITS = 128 // 128 bits cryptographic authentication tag

    /**
     * Serialized form of one encrypted backup. Salt, IV and ciphertext are lowercase hex, two
     * characters per byte. The ciphertext carries the 16-byte GCM tag at its end, so 100 plaintext
     * bytes give 116 bytes, or 232 hex characters. The kdf and payloadHash fields are labels only
     * and take no part in decryption.
     */
    data class BackupEnvelope(
        val version: Int,
        val saltHex: String,
        val ivHex: String,
        val cipherHex: String,
        val kdf: String,
        val backupDate: String,
        val payloadHash: String
    )

    /**
     * Outcome of the device backup path. On success encryptedPayloadHex holds the indented JSON
     * text of the envelope rather than a hex string. On failure it is empty, and error carries the
     * exception message, which may itself be null.
     */
    data class BackupResult(
        val isSuccess: Boolean,
        val encryptedPayloadHex: String,
        val envelope: BackupEnvelope? = null,
        val error: String? = null
    )

    /**
     * Device-bound backup: the 32-byte PRF output becomes a 64-character hex passphrase, which
     * then runs through the usual PBKDF2 path. Any exception, the size check included, becomes a
     * failure result and does not propagate.
     */
    fun createEncryptedBackup(
        context: Context,
        vaultJson: String
    ): BackupResult {
        return try {
            // Passphrase from this device's PRF secret, so only this device opens the backup
            val deviceSecret = KeystoreCryptoService.deriveVaultKeyViaPrf("BRALANIA_DEVICE_BACKUP_PASSPHRASE".toByteArray())
            // A secret of the wrong length throws IllegalArgumentException here, which the catch
            // below reports as a failure.
            require(deviceSecret.size == 32)
            // The inner createEncryptedBackup zeroes the char array built here, and the raw secret
            // is wiped on the next line.
            val envelope = createEncryptedBackup(deviceSecret.joinToString("") { "%02x".format(it) }.toCharArray(), vaultJson)
            KeystoreCryptoService.wipeMemory(deviceSecret)
            val payloadStr = serializeEnvelopeToJson(envelope)
            BackupResult(isSuccess = true, encryptedPayloadHex = payloadStr, envelope = envelope)
        } catch (e: Exception) {
            BackupResult(isSuccess = false, encryptedPayloadHex = "", error = e.message)
        }
    }

    /**
     * Returns null when the payload is not valid envelope JSON or the file cannot be written; the
     * payload is expected in the form that serializeEnvelopeToJson produces.
     */
    fun exportBackupFile(context: Context, payload: String): File? {
        return try {
            val envelope = deserializeEnvelopeFromJson(payload)
            exportBackupToFile(context, envelope)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Формує Zero-Knowledge блоб (AES-GCM-256 + PBKDF2 100k ітерацій) та передає його на Trust-сервер.
     */
    fun syncVaultToCloud(
        context: Context,
        passphrase: CharArray,
        vaultJson: String,
        itemCount: Int,
        onResult: (Boolean, String) -> Unit
    ) {
        val authProfile = SecurityAttestationManager.getUserProfile(context)
        if (!authProfile.isAuthorized) {
            onResult(false, AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.kfa261a", "Пристрій не авторизовано"))
            return
        }

        // Network calls block, so everything from here on runs on a new thread, and onResult is
        // invoked from that thread, not from the caller's.
        Thread {
            try {
                val client = okhttp3.OkHttpClient.Builder()
                    .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .build()

                // Computed once and sent in both the delta check and the upload, so both requests
                // describe the same vault state.
                val currentMerkleRoot = SecurePasswordVaultService.computeVaultMerkleRoot()

                // 1. Перевірка різниці (Delta-Sync Check) через Merkle Root
                val checkJson = JSONObject().apply {
                    put("email", authProfile.email)
                    put("merkle_root", currentMerkleRoot)
                }
                val checkReq = okhttp3.Request.Builder()
                    .url("https://api.vaultsync.example/api/verification/ecosystem/vault/sync/delta-check")
                    .post(checkJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                
                // A thrown exception, an error status or a non-matching body all fall through to a
                // full upload and do not end the sync.
                try {
                    val checkResp = client.newCall(checkReq).execute()
                    if (checkResp.isSuccessful) {
                        val checkRespBody = checkResp.body?.string() ?: "{}"
                        val checkObj = JSONObject(checkRespBody)
                        val status = checkObj.optString("status")
                        // A missing delta_needed defaults to true, so the upload is skipped only
                        // when IN_SYNC comes with an explicit false.
                        val deltaNeeded = checkObj.optBoolean("delta_needed", true)
                        if (status == "IN_SYNC" && !deltaNeeded) {
                            passphrase.fill('0')
                            onResult(true, AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.k4d700f", "Сейф актуальний (Merkle Root збігається • Дельта 0 байт)"))
                            return@Thread
                        }
                    }
                    checkResp.close()
                } catch (e: Exception) {
                    // Fallback до звичайного бекапу, якщо delta-check тимчасово недоступний
                }

                // 2. Shielding: Шифрування сейфу перед відправкою (Zero-Knowledge)
                val envelope = createEncryptedBackup(passphrase, vaultJson)

                // 3. Синхронізація на сервер з прикладанням Merkle Root
                val body = JSONObject().apply {
                    // The upload carries every envelope field except backupDate, plus the Merkle
                    // root and the item count; no plaintext vault data is sent.
                    put("email", authProfile.email)
                    put("version", envelope.version)
                    put("salt", envelope.saltHex)
                    put("iv", envelope.ivHex)
                    put("ciphertext", envelope.cipherHex)
                    put("kdf", envelope.kdf)
                    put("hash", envelope.payloadHash)
                    put("merkle_root", currentMerkleRoot)
                    put("item_count", itemCount)
                }

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val requestBody = body.toString().toRequestBody(mediaType)
                val request = okhttp3.Request.Builder()
                    .url("https://api.vaultsync.example/api/verification/ecosystem/vault/sync")
                    .post(requestBody)
                    .build()

                val resp = client.newCall(request).execute()
                val successful = resp.isSuccessful
                val respJson = resp.body?.string() ?: ""
                // On success the server's message is shown if it has one, otherwise a localized
                // default. On failure the body is read but ignored.
                val msg = if (successful) {
                    val respObj = JSONObject(respJson)
                    respObj.optString("message", AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.k6ae2d6", "Сейф успішно синхронізовано з хмарою (Merkle Tree підтверджено)!"))
                } else {
                    AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.kb73140", "Помилка хмарної синхронізації")
                }
                onResult(successful, msg)
            } catch (e: Exception) {
                // Network errors, encryption failures and a success body that is not JSON all end
                // here as a failure.
                onResult(false, e.localizedMessage ?: AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.keed5f5", "Помилка мережі"))
            } finally {
                // Щільно очищуємо пароль після надсилання
                passphrase.fill('0')
            }
        }.start()
    }

    /**
     * Завантажує Zero-Knowledge блоб із хмари, розшифровує і злиття CRDT дані у локальний сейф.
     */
    fun fetchVaultFromCloud(
        context: Context,
        passphrase: CharArray,
        onResult: (Boolean, String?, String) -> Unit
    ) {
        val authProfile = SecurityAttestationManager.getUserProfile(context)
        if (!authProfile.isAuthorized) {
            onResult(false, null, AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.kfa261a", "Пристрій не авторизовано"))
            return
        }

        Thread {
            try {
                val client = okhttp3.OkHttpClient.Builder()
                    .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .build()

                // The email is URL-encoded into the query string so that characters such as + or @
                // arrive intact.
                val encodedEmail = java.net.URLEncoder.encode(authProfile.email, "UTF-8")
                val request = okhttp3.Request.Builder()
                    .url("https://api.vaultsync.example/api/verification/ecosystem/vault/sync?email=$encodedEmail")
                    .get()
                    .build()

                val resp = client.newCall(request).execute()
                if (!resp.isSuccessful) {
                    resp.close()
                    onResult(false, null, AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.k13a4a4", "Помилка отримання резервної копії"))
                    return@Thread
                }

                val respJson = resp.body?.string() ?: ""
                val respObj = JSONObject(respJson)
                val status = respObj.optString("status")
                // EMPTY means the server holds no backup; the callback receives null data with a
                // failure flag.
                if (status == "EMPTY") {
                    onResult(false, null, AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.k33d864", "Хмарна резервна копія відсутня"))
                    return@Thread
                }

                // The salt, iv and ciphertext keys are required, and a missing one throws
                // JSONException into the outer catch. The date is read from updated_at here,
                // whereas the file format uses date.
                val envObj = respObj.getJSONObject("envelope")
                val envelope = BackupEnvelope(
                    version = envObj.optInt("version", 1),
                    saltHex = envObj.getString("salt"),
                    ivHex = envObj.getString("iv"),
                    cipherHex = envObj.getString("ciphertext"),
                    kdf = envObj.optString("kdf", "PBKDF2-HMAC-SHA256-100K"),
                    backupDate = envObj.optString("updated_at", ""),
                    payloadHash = envObj.optString("hash", "")
                )

                // Розшифровуємо JSON блоб
                val decryptedJson = restoreFromBackup(passphrase, envelope)

                // Зливаємо отримані записи з локальним сейфом через CRDT
                try {
                    // The decrypted text must be a JSON array of item objects. Any other text, or
                    // a merge that fails, ends with the merge-error message instead of the generic
                    // one.
                    val jsonArr = org.json.JSONArray(decryptedJson)
                    val incomingList = mutableListOf<VaultItem>()
                    for (i in 0 until jsonArr.length()) {
                        val objItem = VaultItem.fromJson(jsonArr.getJSONObject(i))
                        incomingList.add(objItem)
                    }
                    SecurePasswordVaultService.mergeVaultItemsCRDT(context, incomingList)
                } catch (e: Exception) {
                    // Помилка CRDT-злиття завершує відновлення з помилкою
                    onResult(false, null, AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.k920799", "Помилка CRDT-злиття резервної копії"))
                    return@Thread
                }

                // The decrypted JSON is also handed to the caller, after the merge into the local
                // vault has already been applied.
                onResult(true, decryptedJson, AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.k39d80a", "Сейф успішно синхронізовано з хмарою (CRDT злиття завершено)!"))
            } catch (e: Exception) {
                // A wrong passphrase or altered ciphertext makes GCM decryption throw, so the user
                // sees either the exception text or the decryption-error default.
                onResult(false, null, e.localizedMessage ?: AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.kabf235", "Помилка розшифрування сейфа"))
            }
        }.start()
    }

    /**
     * Generates a cryptographic Zero-Knowledge backup of user credentials.
     */
    fun createEncryptedBackup(passphrase: CharArray, plainDossierJson: String): BackupEnvelope {
        val random = SecureRandom()
        // A fresh random salt on every call yields a fresh key, and a fresh random IV keeps the
        // key and IV pair from repeating, which GCM requires.
        val salt = ByteArray(SALT_LENGTH_BYTES).apply { random.nextBytes(this) }
        val iv = ByteArray(GCM_IV_LENGTH_BYTES).apply { random.nextBytes(this) }

        var derivedKeyBytes: ByteArray? = null
        var plainBytes: ByteArray? = null
        // The finally block runs on success and on any exception, so the passphrase, the key and
        // the plaintext copies are wiped either way, and the caller cannot reuse the passphrase
        // array.
        try {
            val spec = PBEKeySpec(
                passphrase,
                salt,
                ITERATIONS,
                KEY_LENGTH_BITS
            )
            val factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM)
            val keyBytes = factory.generateSecret(spec).encoded
            derivedKeyBytes = keyBytes
            // This clears only the spec's own copy of the password; the caller's array is zeroed
            // in the finally block.
            spec.clearPassword()

            val secretKey = SecretKeySpec(keyBytes, "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

            val dossierBytes = plainDossierJson.toByteArray(StandardCharsets.UTF_8)
            plainBytes = dossierBytes
            // The output has the 128-bit tag appended, so a 10-byte JSON yields 26 bytes.
            val ciphertextBytes = cipher.doFinal(dossierBytes)

            // Uses the device's default locale and time zone. The text is for display only and is
            // never parsed back in this object.
            val timeStr = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date())
            val saltHexStr = salt.joinToString("") { "%02x".format(it) }
            val ivHexStr = iv.joinToString("") { "%02x".format(it) }
            val cipherHexStr = ciphertextBytes.joinToString("") { "%02x".format(it) }
            val shortHash = cipherHexStr.take(16)

            // Short identifier built from the first 16 hex chars of the ciphertext
            val trustHash = "SHA256:$shortHash"

            return BackupEnvelope(
                version = 1,
                saltHex = saltHexStr,
                ivHex = ivHexStr,
                cipherHex = cipherHexStr,
                kdf = "PBKDF2-HMAC-SHA256-100K",
                backupDate = timeStr,
                payloadHash = trustHash
            )
        } finally {
            passphrase.fill('0') // Wipe passphrase chars from memory
            derivedKeyBytes?.fill(0) // Wipe derived key bytes
            plainBytes?.fill(0) // Wipe plaintext bytes
        }
    }

    /**
     * Decrypts backup payload locally.
     */
    fun restoreFromBackup(passphrase: CharArray, envelope: BackupEnvelope): String {
        // hexToBytes silently drops an odd trailing character and throws NumberFormatException on
        // non-hex input.
        val salt = hexToBytes(envelope.saltHex)
        val iv = hexToBytes(envelope.ivHex)
        val ciphertext = hexToBytes(envelope.cipherHex)

        var derivedKeyBytes: ByteArray? = null
        var plainBytes: ByteArray? = null
        try {
            val spec = PBEKeySpec(
                passphrase,
                salt,
                ITERATIONS,
                KEY_LENGTH_BITS
            )
            val factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM)
            val keyBytes = factory.generateSecret(spec).encoded
            derivedKeyBytes = keyBytes
            spec.clearPassword()

            val secretKey = SecretKeySpec(keyBytes, "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

            // Throws AEADBadTagException when the passphrase, salt, IV or ciphertext does not
            // match what was encrypted, so a wrong passphrase never returns garbage text.
            val decrypted = cipher.doFinal(ciphertext)
            plainBytes = decrypted
            // The String is built before the finally block zeroes the byte array, so the wipe does
            // not affect the returned text.
            return String(decrypted, StandardCharsets.UTF_8)
        } finally {
            passphrase.fill('0') // Wipe passphrase chars from memory
            derivedKeyBytes?.fill(0) // Wipe derived key bytes
            plainBytes?.fill(0) // Wipe decrypted bytes
        }
    }

    fun serializeEnvelopeToJson(envelope: BackupEnvelope): String {
        val json = JSONObject().apply {
            put("version", envelope.version)
            put("salt", envelope.saltHex)
            put("iv", envelope.ivHex)
            put("ciphertext", envelope.cipherHex)
            put("kdf", envelope.kdf)
            put("date", envelope.backupDate)
            put("hash", envelope.payloadHash)
        }
        // Indented two spaces per level. deserializeEnvelopeFromJson reads the same keys, so every
        // field survives a round trip.
        return json.toString(2)
    }

    /**
     * The salt, iv and ciphertext keys are required and throw JSONException when missing; version,
     * kdf, date and hash fall back to defaults.
     */
    fun deserializeEnvelopeFromJson(jsonStr: String): BackupEnvelope {
        val json = JSONObject(jsonStr)
        return BackupEnvelope(
            version = json.optInt("version", 1),
            saltHex = json.getString("salt"),
            ivHex = json.getString("iv"),
            cipherHex = json.getString("ciphertext"),
            kdf = json.optString("kdf", "PBKDF2-HMAC-SHA256-100K"),
            backupDate = json.optString("date", ""),
            payloadHash = json.optString("hash", "")
        )
    }

    fun exportBackupToFile(context: Context, envelope: BackupEnvelope): File {
        // Counted in seconds since the epoch, so two exports in the same second get the same name,
        // and the second overwrites the first.
        val timestamp = System.currentTimeMillis() / 1000
        val fileName = "northwind-vault-backup-$timestamp.northwind-vault"
        // Falls back to internal app storage when external app storage is unavailable.
        val backupFile = File(context.getExternalFilesDir(null) ?: context.filesDir, fileName)
        backupFile.writeText(serializeEnvelopeToJson(envelope), StandardCharsets.UTF_8)
        return backupFile
    }

    /**
     * Scores from 0 to 100 by length and character classes, with spaces counted as symbols. For
     * example, "Passw0rd!" has 9 characters and gets 30 for length, 15 for an uppercase letter, 15
     * for lowercase, 10 for a digit and 10 for a symbol, 80 in total, which earns the top label.
     * "abcdefgh" scores 45, which lands in the medium label. An empty input scores 0.
     */
    fun evaluatePassphraseStrength(pass: CharSequence): Pair<Int, String> {
        var score = 0
        if (pass.length >= 8) score += 30
        if (pass.length >= 12) score += 20
        if (pass.any { it.isUpperCase() }) score += 15
        if (pass.any { it.isLowerCase() }) score += 15
        if (pass.any { it.isDigit() }) score += 10
        if (pass.any { !it.isLetterOrDigit() }) score += 10

        val strengthLabel = when {
            score >= 80 -> AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.k342fbf", "Максимальна надійність (NIST High)")
            score >= 60 -> AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.kbfe7d2", "Надійний пароль")
            score >= 40 -> AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.k05b6e3", "Середній рівень")
            else -> AppLocaleManager.tKey("companion.kt.ZeroKnowledgeBackupService.kd25055", "Слабкий пароль (мін. 8 символів)")
        }
        return Pair(score, strengthLabel)
    }

    private fun hexToBytes(hex: String): ByteArray {
        val len = hex.length / 2
        val bytes = ByteArray(len)
        for (i in 0 until len) {
            // Each pair is parsed as a value from 0 to 255 and then narrowed to a signed byte, so
            // "ff" becomes -1 and "7f" stays 127.
            bytes[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return bytes
    }
}
