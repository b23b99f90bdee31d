/*
 * Keeps vault records in an in-memory list and persists them as one encrypted JSON array in the
 * app's files directory. Each sensitive field is encrypted separately and stored as hex ciphertext
 * plus a hex IV. Adds, soft-deletes and changing merges each end in saveVaultToDisk, so the file
 * follows memory. initVault or unlockVaultViaPasskeyPrf must run loadVaultFromDisk first, and a
 * failed load blocks every later save so unreadable data on disk is not overwritten. The rest
 * derives TOTP codes from stored secrets, parses otpauth URIs, hashes all records into one root,
 * and generates passwords, passphrases and PINs with an entropy estimate.
 */
package ua.com.bralania.id.companion

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Random
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ln
import org.json.JSONArray

/**
 * Resident password vault on the mobile companion.
 * Fields and the on-disk blob are encrypted through KeystoreCryptoService.
 */
object SecurePasswordVaultService {

    /**
     * Resolved against context.filesDir by init, load and save; the save path also writes a
     * sibling with a ".tmp" suffix.
     */
    private const val VAULT_STORAGE_FILE = "bralania_hardware_vault.enc"
    /**
     * Set to true by unlockVaultViaPasskeyPrf only after a 32-byte key comes back, and set to
     * false by zeroizeMemoryCache.
     */
    private var isVaultUnlocked = false

    // Set while the file on disk could not be read, so no save replaces it
    private var vaultLoadFailed = false

    // Старі demo-ID, які відкидаються під час завантаження з диска.
    private val LEGACY_DEMO_IDS: Set<String> = setOf(
        "item_google_01",
        "item_github_02",
        "item_binance_03",
        "item_note_04"
    )

    /**
     * Holds every record, tombstones included, and is the single source for reads, hashing, TOTP
     * and the saved blob. After an add or merge the newest records are at the front; a load keeps
     * the order stored in the file.
     */
    private val inMemoryItems = mutableListOf<VaultItem>()

    /**
     * Clears memory only and does not save, so the file on disk is left as it was and a later
     * loadVaultFromDisk can restore the records.
     */
    fun zeroizeMemoryCache() {
        inMemoryItems.clear()
        isVaultUnlocked = false
    }

    /**
     * Builds two fixed records on each call; they are never added to inMemoryItems or saved.
     * createdAt is set one day (86,400,000 ms) and two days before the current time, and updatedAt
     * is set to the current time.
     */
    fun getDecoyVaultItems(): List<VaultItem> {
        return listOf(
            VaultItem(
                id = "decoy_wifi_01",
                title = AppLocaleManager.tKey("companion.kt.SecurePasswordVaultService.kbdbfad", "Гостьовий Wi-Fi офісу"),
                category = VaultCategory.LOGIN,
                username = "Guest-Access",
                encryptedPasswordCipherHex = "e3b2604c7e1c53bc5e0279492dab5b69c4db59497b87ad555968de9acb236f75",
                passwordIvHex = "00112233445566778899aabb",
                websiteUrl = "https://wifi.office.example",
                createdAt = System.currentTimeMillis() - 86400000,
                updatedAt = System.currentTimeMillis()
            ),
            VaultItem(
                id = "decoy_portal_02",
                title = AppLocaleManager.tKey("companion.kt.SecurePasswordVaultService.k12753f", "Публічний портал новин"),
                category = VaultCategory.LOGIN,
                username = "reader@portal.example",
                encryptedPasswordCipherHex = "a1b53be5e239da750f5f55de08ea9b8ea21cdc2a4d2ff5b96f0efce9a1649ee5",
                passwordIvHex = "aabbccddeeff001122334455",
                websiteUrl = "https://news.portal.example",
                createdAt = System.currentTimeMillis() - 172800000,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    // --- Vault Lifecycle & Decryption ---

    fun initVault(context: Context) {
        // Same path that loadVaultFromDisk and saveVaultToDisk build.
        val file = File(context.filesDir, VAULT_STORAGE_FILE)
        // Reset on each init, so a fresh install with no file can still be written by its first
        // add.
        vaultLoadFailed = false
        // Завантажуємо сховище лише тоді, коли файл уже існує на диску.
        if (file.exists()) {
            // Sets vaultLoadFailed again if decryption or parsing fails.
            loadVaultFromDisk(context)
        }
    }

    /**
     * Returns a new filtered list, so callers cannot change the store through it.
     */
    fun getAllItems(): List<VaultItem> = inMemoryItems.filter { !it.isDeleted }

    /** Includes tombstones so deletions propagate during sync. */
    fun getAllItemsIncludingTombstones(): List<VaultItem> = inMemoryItems.toList()

    /**
     * CRDT last-writer-wins merge. Per item: the newer version (deletedAt for
     * tombstones, otherwise updatedAt) wins the whole record. Tombstones
     * propagate via the isDeleted flag. Returns true if anything changed.
     */
    fun mergeVaultItemsCRDT(context: Context, incomingItems: List<VaultItem>): Boolean {
        // The result tells the caller whether memory and disk were rewritten.
        var changed = false
        // associateBy keeps the last record for a repeated id. The copy lets the loop work without
        // touching inMemoryItems until the commit below.
        val currentMap = (inMemoryItems.associateBy { it.id }).toMutableMap()

        // currentMap is updated as the loop runs, so if an id repeats in the incoming list, the
        // later copy is compared with the earlier winner.
        for (incoming in incomingItems) {
            val local = currentMap[incoming.id]
            // An unknown id is taken as it is, even if it is already a tombstone, so a deletion
            // still reaches a device that never saw the record.
            if (local == null) {
                currentMap[incoming.id] = incoming
                changed = true
            } else {
                // Example: local updatedAt 1000 against an incoming tombstone with deletedAt 1500
                // gives 1500 > 1000, so the tombstone wins. The comparison is strict, so equal
                // versions keep the local record, and merging the same list twice reports no
                // change.
                val localVer = if (local.isDeleted) local.deletedAt else local.updatedAt
                val incomingVer = if (incoming.isDeleted) incoming.deletedAt else incoming.updatedAt
                if (incomingVer > localVer) {
                    currentMap[incoming.id] = incoming
                    changed = true
                }
            }
        }

        // Memory is rebuilt and the file written only on change, ordered by updatedAt descending.
        if (changed) {
            inMemoryItems.clear()
            inMemoryItems.addAll(currentMap.values.sortedByDescending { it.updatedAt })
            saveVaultToDisk(context)
        }
        return changed
    }

    /** SHA-256 of the concatenated sorted item hashes, tombstones included. */
    fun computeVaultMerkleRoot(): String {
        // A vault with no records at all returns a fixed value without hashing. Tombstones count
        // as records, so their deletions still show in the root.
        if (inMemoryItems.isEmpty()) {
            return "e3b2604c7e1c53bc5e0279492dab5b69c4db59497b87ad555968de9acb236f75"
        }
        // Sorting the per-record hashes makes the root independent of list order, so two devices
        // holding the same records get the same root.
        val itemHashes = inMemoryItems.map { it.computeEntryHash() }.sorted()
        val digest = MessageDigest.getInstance("SHA-256")
        for (hash in itemHashes) {
            // The hashes are fed in one after another with no separator. The result is a
            // 64-character lowercase hex string.
            digest.update(hash.toByteArray(Charsets.UTF_8))
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun addVaultItem(
        context: Context,
        title: String,
        category: VaultCategory,
        username: String,
        plainPassword: String,
        websiteUrl: String = "",
        plainTotpSecret: String? = null,
        plainNotes: String? = null
    ): VaultItem {
        // An empty password is stored as two empty strings, which decryptField turns back into "".
        // TOTP and notes use null instead, and getActiveMultiTotpAccounts skips records whose
        // secret is null.
        val (pwdCipherHex, pwdIvHex) = if (plainPassword.isNotEmpty()) {
            encryptVaultField(plainPassword)
        } else {
            Pair("", "")
        }

        val (totpCipherHex, totpIvHex) = if (!plainTotpSecret.isNullOrEmpty()) {
            encryptVaultField(plainTotpSecret)
        } else {
            Pair(null, null)
        }

        val (notesCipherHex, notesIvHex) = if (!plainNotes.isNullOrEmpty()) {
            encryptVaultField(plainNotes)
        } else {
            Pair(null, null)
        }

        // The id is the first 8 characters of a random UUID, which are 8 hex digits.
        val newItem = VaultItem(
            id = "item_${UUID.randomUUID().toString().take(8)}",
            title = title,
            category = category,
            username = username,
            encryptedPasswordCipherHex = pwdCipherHex,
            passwordIvHex = pwdIvHex,
            websiteUrl = websiteUrl,
            encryptedTotpSecretCipherHex = totpCipherHex,
            totpIvHex = totpIvHex,
            encryptedNotesCipherHex = notesCipherHex,
            notesIvHex = notesIvHex,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )

        // Inserted at index 0 so the newest record lists first, then the whole vault is written.
        inMemoryItems.add(0, newItem)
        saveVaultToDisk(context)
        return newItem
    }

    fun deleteVaultItem(context: Context, itemId: String): Boolean {
        // CRDT soft-delete tombstone: mark as deleted instead of physical
        // removal so the deletion propagates to other devices via CRDT merge.
        // getAllItems hides tombstones, but they remain in the blob for sync.
        val idx = inMemoryItems.indexOfFirst { it.id == itemId }
        // An unknown id returns false and does not write.
        if (idx == -1) return false
        val now = System.currentTimeMillis()
        // updatedAt moves with deletedAt so the tombstone sorts as recent after a merge. deletedAt
        // is the version other devices compare against.
        inMemoryItems[idx] = inMemoryItems[idx].copy(
            isDeleted = true,
            deletedAt = now,
            updatedAt = now
        )
        saveVaultToDisk(context)
        return true
    }

    /**
     * Reverses encryptVaultField by putting the IV back in front of the ciphertext, which rebuilds
     * the layout that KeystoreCryptoService.encryptData produced. Either part empty returns "".
     */
    fun decryptField(cipherHex: String, ivHex: String): String {
        if (cipherHex.isEmpty() || ivHex.isEmpty()) return ""
        return try {
            val ivBytes = hexToBytes(ivHex)
            val cipherBytes = hexToBytes(cipherHex)

            val payload = ByteArray(ivBytes.size + cipherBytes.size)
            System.arraycopy(ivBytes, 0, payload, 0, ivBytes.size)
            System.arraycopy(cipherBytes, 0, payload, ivBytes.size, cipherBytes.size)

            var plainText = ""
            // The plaintext is copied into a String inside the callback, so the decrypted bytes
            // themselves are used only there.
            KeystoreCryptoService.decryptAndConsume(payload) { plainBytes ->
                plainText = String(plainBytes, Charsets.UTF_8)
            }
            plainText
        } catch (e: Exception) {
            // Any failure, including bad hex from hexToBytes, returns a localized message instead
            // of throwing.
            AppLocaleManager.tKey("companion.kt.SecurePasswordVaultService.k5dc7b0", "Помилка розшифрування")
        }
    }

    // --- Field Encryption ---

    private fun encryptVaultField(plainText: String): Pair<String, String> {
        val plainBytes = plainText.toByteArray(Charsets.UTF_8)
        // The first GCM_IV_LENGTH_BYTES of the returned payload are taken as the IV and the rest
        // as ciphertext.
        val fullPayload = KeystoreCryptoService.encryptData(plainBytes)

        val ivBytes = ByteArray(GCM_IV_LENGTH_BYTES)
        // Example: a 40-byte payload splits into 12 IV bytes and 28 ciphertext bytes, which become
        // 24 and 56 hex characters.
        val cipherBytes = ByteArray(fullPayload.size - GCM_IV_LENGTH_BYTES)

        System.arraycopy(fullPayload, 0, ivBytes, 0, GCM_IV_LENGTH_BYTES)
        System.arraycopy(fullPayload, GCM_IV_LENGTH_BYTES, cipherBytes, 0, cipherBytes.size)

        return Pair(
            cipherBytes.joinToString("") { "%02x".format(it) },
            ivBytes.joinToString("") { "%02x".format(it) }
        )
    }

    fun getActiveMultiTotpAccounts(): List<MultiTotpAccount> {
        // Example: at 95 s the step is 3 and 30 − 5 = 25 seconds remain. At 118 s only 2 remain,
        // so the entry is marked expiring.
        val currentTimeSeconds = System.currentTimeMillis() / 1000
        val step = currentTimeSeconds / 30
        val secondsRemaining = (30 - (currentTimeSeconds % 30)).toInt()
        val isExpiring = secondsRemaining <= 5

        return inMemoryItems.mapNotNull { item ->
            if (item.isDeleted) return@mapNotNull null
            // Tombstones and records without both TOTP parts are dropped from the result.
            val secretHex = item.encryptedTotpSecretCipherHex ?: return@mapNotNull null
            val ivHex = item.totpIvHex ?: return@mapNotNull null
            if (secretHex.isEmpty() || ivHex.isEmpty()) return@mapNotNull null

            val decryptedBase32 = decryptField(secretHex, ivHex)
            var code = computeBase32Totp(decryptedBase32, step)
            // A 6-digit code is shown as two groups, as in "123 456". The fallback "000 000" is
            // already grouped and has 7 characters, so it is not changed.
            if (code.length == 6) {
                code = "${code.substring(0, 3)} ${code.substring(3, 6)}"
            }

            MultiTotpAccount(
                id = item.id,
                issuer = item.title,
                accountName = item.username,
                currentCode = code,
                secondsRemaining = secondsRemaining,
                isExpiringSoon = isExpiring
            )
        }
    }

    /**
     * All entries from one call share the same secondsRemaining and isExpiringSoon, because both
     * come from a single clock reading.
     */
    data class MultiTotpAccount(
        val id: String,
        val issuer: String,
        val accountName: String,
        val currentCode: String,
        val secondsRemaining: Int,
        val isExpiringSoon: Boolean
    )

    /**
     * HMAC-SHA1 over the time step, written as an 8-byte big-endian long (ByteBuffer's default
     * byte order), followed by dynamic truncation to six digits.
     */
    private fun computeBase32Totp(base32Secret: String, timeStep: Long): String {
        return try {
            val cleanSecret = base32Secret.trim().replace(" ", "").uppercase()
            // An empty decoded key makes SecretKeySpec throw, which ends in the fallback below.
            val byteKey = decodeBase32(cleanSecret)

            val buffer = ByteBuffer.allocate(8).putLong(timeStep).array()

            val mac = Mac.getInstance("HmacSHA1")
            mac.init(SecretKeySpec(byteKey, "HmacSHA1"))
            val hash = mac.doFinal(buffer)

            // The low 4 bits of the last byte choose an offset from 0 to 15. The SHA-1 output has
            // 20 bytes, so offset + 3 is at most 18 and stays in range.
            val offset = hash[hash.size - 1].toInt() and 0xF
            // Masking the top byte with 0x7F makes the 31-bit value non-negative before the
            // modulo.
            val binaryCode = ((hash[offset].toInt() and 0x7F) shl 24) or
                             ((hash[offset + 1].toInt() and 0xFF) shl 16) or
                             ((hash[offset + 2].toInt() and 0xFF) shl 8) or
                             (hash[offset + 3].toInt() and 0xFF)

            // Keeps the last six decimal digits, and %06d pads them, so 42 becomes "000042".
            val otp = binaryCode % 1_000_000
            String.format("%06d", otp)
        } catch (e: Exception) {
            "000 000"
        }
    }

    fun parseOtpAuthUri(uriStr: String): Pair<String, String>? {
        // Only the totp type is accepted; any other prefix returns null.
        if (!uriStr.startsWith("otpauth://totp/")) return null
        return try {
            val cleanUri = uriStr.removePrefix("otpauth://totp/")
            // parts[1] is the text between the first and second '?', and anything after a second
            // '?' is dropped.
            val parts = cleanUri.split("?")
            val label = java.net.URLDecoder.decode(parts[0], "UTF-8")
            val queryStr = parts.getOrNull(1) ?: ""

            val queryParams = queryStr.split("&")
            var secret = ""
            var issuer = ""
            for (param in queryParams) {
                // Only the first '=' splits, so a padded Base32 secret keeps its '=' characters.
                // The secret is kept as written, without URL-decoding.
                val pair = param.split("=", limit = 2)
                // Parameters without '=' are ignored, keys match without regard to case, and a
                // later duplicate overwrites an earlier one.
                if (pair.size == 2) {
                    if (pair[0].lowercase() == "secret") {
                        secret = pair[1]
                    } else if (pair[0].lowercase() == "issuer") {
                        issuer = java.net.URLDecoder.decode(pair[1], "UTF-8")
                    }
                }
            }
            val name = if (issuer.isNotEmpty()) issuer else label
            Pair(name, secret)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Takes 5 bits per alphabet character and emits a byte each time 8 or more bits have built up,
     * so 8 characters give 40 bits, which is 5 bytes. Decoding stops at the first '=', and
     * characters outside the uppercase alphabet are skipped.
     */
    private fun decodeBase32(input: String): ByteArray {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        var buffer = 0
        var bitsLeft = 0
        val output = mutableListOf<Byte>()
        for (char in input) {
            if (char == '=') break
            val index = chars.indexOf(char)
            if (index < 0) continue
            // The Int keeps shifting left and its high bits overflow. After each emit fewer than 8
            // bits are pending, so the bits still needed always sit in the low 13 bits and are
            // unaffected.
            buffer = (buffer shl 5) or index
            bitsLeft += 5
            if (bitsLeft >= 8) {
                bitsLeft -= 8
                // toByte keeps the low 8 bits of the shifted value, and the remaining bitsLeft
                // bits stay in the buffer for the next character.
                output.add((buffer shr bitsLeft).toByte())
            }
        }
        return output.toByteArray()
    }

    // --- Biometric PRF / Cryptography Integration ---

    data class DecryptedVaultEntry(
        val item: VaultItem,
        val plainPassword: String,
        val currentTotpCode: String?,
        val plainNotes: String?
    )

    /**
     * The derived key is checked only for length and then wiped. The vault is read by
     * loadVaultFromDisk through KeystoreCryptoService, the same way initVault reads it.
     */
    fun unlockVaultViaPasskeyPrf(context: Context, onResult: (Boolean) -> Unit) {
        try {
            // Fixed salt bytes, identical on every call.
            val salt = "EXAMPLE_RESIDENT_VAULT_SALT_2026".toByteArray(Charsets.UTF_8)
            val derivedKey = KeystoreCryptoService.deriveVaultKeyViaPrf(salt)

            if (derivedKey.size == 32) {
                isVaultUnlocked = true
                // loadVaultFromDisk catches its own errors, so true can be reported even when the
                // file could not be read; vaultLoadFailed records that case.
                loadVaultFromDisk(context)

                // Зачищуємо тимчасовий ключ PRF після розшифрування vault
                KeystoreCryptoService.wipeMemory(derivedKey)
                onResult(true)
            } else {
                onResult(false)
            }
        } catch (e: Exception) {
            // onResult runs exactly once on every path.
            onResult(false)
        }
    }

    fun loadVaultFromDisk(context: Context) {
        try {
            val file = File(context.filesDir, VAULT_STORAGE_FILE)
            // A file no longer than the IV length is skipped, leaving memory and the failure flag
            // untouched.
            if (file.exists() && file.length() > GCM_IV_LENGTH_BYTES) {
                val encryptedPayload = file.readBytes()

                var wasLoaded = false
                var migrationDropped = false
                // All parsing happens inside the callback, so the decrypted bytes are used only
                // there.
                KeystoreCryptoService.decryptAndConsume(encryptedPayload) { decryptedBytes ->
                    if (decryptedBytes.isNotEmpty()) {
                        val jsonStr = String(decryptedBytes, Charsets.UTF_8)
                        val jsonArray = JSONArray(jsonStr)
                        val loaded = mutableListOf<VaultItem>()
                        for (i in 0 until jsonArray.length()) {
                            val item = VaultItem.fromJson(jsonArray.getJSONObject(i))
                            // Пропускаємо застарілі demo ID
                            if (item.id in LEGACY_DEMO_IDS) {
                                migrationDropped = true
                            } else {
                                loaded.add(item)
                            }
                        }
                        // Memory is replaced only after every entry has been parsed and filtered.
                        inMemoryItems.clear()
                        inMemoryItems.addAll(loaded)
                        wasLoaded = true
                    }
                }
                // An empty decrypted result leaves wasLoaded false, so the flag blocks saves and
                // memory keeps its old contents.
                vaultLoadFailed = !wasLoaded
                // Зберігаємо одразу після міграції, щоб legacy не повернувся
                if (wasLoaded && migrationDropped) {
                    // Rewrites the blob without the dropped ids so they are not found again on the
                    // next load.
                    saveVaultToDisk(context)
                }
            }
        } catch (e: Exception) {
            // Vault file uszkodzony lub niemożliwy do odszyfrowania
            vaultLoadFailed = true
        }
    }

    private fun saveVaultToDisk(context: Context) {
        // Returns without writing while a failed load is recorded, so the unreadable file stays
        // for a later successful load.
        if (vaultLoadFailed) return
        try {
            val jsonArray = JSONArray()
            // Tombstones are saved too, so deletions survive restarts and can still be merged.
            for (item in inMemoryItems) {
                jsonArray.put(item.toJson())
            }
            val jsonStr = jsonArray.toString()
            val plaintext = jsonStr.toByteArray(Charsets.UTF_8)

            val encryptedPayload = KeystoreCryptoService.encryptData(plaintext)

            // Спочатку пишемо у тимчасовий файл, потім замінюємо ним основний.
            val targetFile = File(context.filesDir, VAULT_STORAGE_FILE)
            val tempFile = File(context.filesDir, "$VAULT_STORAGE_FILE.tmp")
            tempFile.writeBytes(encryptedPayload)
            // If the temp file is missing or empty, the old main file is left in place.
            if (tempFile.exists() && tempFile.length() > 0) {
                if (targetFile.exists()) targetFile.delete()
                if (!tempFile.renameTo(targetFile)) {
                    // Fallback: якщо rename не вдався, записуємо байти напряму
                    targetFile.writeBytes(encryptedPayload)
                    tempFile.delete()
                }
            }
        } catch (e: Exception) {
            // Помилки шифрування чи запису ігноруються
        }
    }

    // --- Cryptographic Helpers ---

    private fun hexToBytes(hex: String): ByteArray {
        // Two hex characters make one byte, so "0aff" gives [10, -1]. An odd trailing character is
        // dropped, and a non-hex pair throws NumberFormatException.
        val data = ByteArray(hex.length / 2)
        for (i in data.indices) {
            val index = i * 2
            data[i] = hex.substring(index, index + 2).toInt(16).toByte()
        }
        return data
    }

    // --- Cryptographic Passwords Generator ---

    private val DICEWARE_WORDLIST = listOf(
        "arctic", "sapphire", "aurora", "falcon", "shield", "beacon", "crypto", "quantum", "matrix", "cipher",
        "anchor", "silver", "harbor", "zenith", "citadel", "vector", "orbit", "cosmic", "stellar", "vertex",
        "glacier", "solaris", "titan", "phoenix", "obsidian", "emerald", "canyon", "horizon"
    )

    enum class PasswordMode {
        SYMBOLS, PASSPHRASE, PIN
    }

    /**
     * Uses SYMBOLS mode with every class on and discards the entropy estimate.
     */
    fun generateSecurePassword(length: Int = 20): String {
        return generateCustomPassword(length).first
    }

    fun generateCustomPassword(
        length: Int = 20,
        includeUpper: Boolean = true,
        includeLower: Boolean = true,
        includeDigits: Boolean = true,
        includeSymbols: Boolean = true,
        avoidAmbiguous: Boolean = true,
        mode: PasswordMode = PasswordMode.SYMBOLS
    ): Pair<String, Int> {
        // A new SecureRandom is created on each call and drives every choice below.
        val random = SecureRandom()
        return when (mode) {
            PasswordMode.PASSPHRASE -> {
                // The word count is length / 4 clamped to 4..7. Each word adds log2 of the list
                // size: the default 20 gives 5 words of about 4.8 bits, so 24 bits.
                val words = (length / 4).coerceIn(4, 7)
                val selectedWords = (1..words).map {
                    DICEWARE_WORDLIST[random.nextInt(DICEWARE_WORDLIST.size)]
                }
                val passphrase = selectedWords.joinToString("-")
                // The list has 28 words, and log2 28 ≈ 4.81 bits per word.
                val entropy = (words * ln(DICEWARE_WORDLIST.size.toDouble()) / ln(2.0)).toInt()
                Pair(passphrase, entropy)
            }

            PasswordMode.PIN -> {
                // Clamped to 4–16 digits.
                val pinLength = length.coerceIn(4, 16)
                val chars = "0123456789"
                val pin = (1..pinLength).map { chars[random.nextInt(chars.length)] }.joinToString("")
                // 3.32 approximates log2 10. A 6-digit PIN gives 19.92, which truncates to 19.
                val entropy = (pinLength * 3.32).toInt()
                Pair(pin, entropy)
            }

            PasswordMode.SYMBOLS -> {
                val upperFull = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                val upperAmb = "ABCDEFGHJKLMNPQRSTUVWXYZ"
                val lowerFull = "abcdefghijklmnopqrstuvwxyz"
                val lowerAmb = "abcdefghijkmnopqrstuvwxyz"
                val digitsFull = "0123456789"
                val digitsAmb = "23456789"

                val upper = if (avoidAmbiguous) upperAmb else upperFull
                val lower = if (avoidAmbiguous) lowerAmb else lowerFull
                val digits = if (avoidAmbiguous) digitsAmb else digitsFull
                val symbols = "!@#\$%^&*-_=+"

                val pool = StringBuilder()
                var poolSize = 0

                if (includeUpper) {
                    pool.append(upper)
                    poolSize += upper.length
                }
                if (includeLower) {
                    pool.append(lower)
                    poolSize += lower.length
                }
                if (includeDigits) {
                    pool.append(digits)
                    poolSize += digits.length
                }
                if (includeSymbols) {
                    pool.append(symbols)
                    poolSize += symbols.length
                }

                // With every class turned off, the pool falls back to lowercase plus digits, and
                // no class is guaranteed below because all flags are false.
                if (pool.isEmpty()) {
                    pool.append(lower).append(digits)
                    poolSize = lower.length + digits.length
                }

                val pwdLength = length.coerceIn(8, 64)
                val result = StringBuilder(pwdLength)
                // One character from each enabled class is placed first, so every enabled class
                // appears at least once; the loop then fills up to pwdLength from the whole pool.
                if (includeUpper && upper.isNotEmpty()) result.append(upper[random.nextInt(upper.length)])
                if (includeLower && lower.isNotEmpty()) result.append(lower[random.nextInt(lower.length)])
                if (includeDigits && digits.isNotEmpty()) result.append(digits[random.nextInt(digits.length)])
                if (includeSymbols && symbols.isNotEmpty()) result.append(symbols[random.nextInt(symbols.length)])

                while (result.length < pwdLength) {
                    result.append(pool[random.nextInt(pool.length)])
                }

                // The shuffle spreads the guaranteed characters through the password.
                // java.util.Random is seeded from SecureRandom for it.
                val shuffled = result.toString().toList().shuffled(Random(random.nextLong())).joinToString("")
                // pwdLength × log2(poolSize): the defaults give 20 × log2 69 ≈ 122.2, which
                // truncates to 122. The floor of 2 keeps a tiny pool from giving zero or negative
                // bits.
                val entropy = (pwdLength * (ln(poolSize.toDouble().coerceAtLeast(2.0)) / ln(2.0))).toInt()
                Pair(shuffled, entropy)
            }
        }
    }

    // Довжина IV на початку зашифрованого блоку та довжина тегу GCM.
    private const val GCM_IV_LENGTH_BYTES  = 12
    private const val GCM_TAG_LENGTH_BITS  = 128
}
