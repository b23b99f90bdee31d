/*
 * Holds one vault entry whose secrets exist only as hex ciphertext with their IVs, never as
 * plaintext. toJson and fromJson map the entry to and from JSON with short snake_case keys and
 * round-trip each other. computeEntryHash turns selected fields into a fixed-length hex
 * fingerprint.
 */
package ua.com.bralania.id.companion

import java.security.MessageDigest
import org.json.JSONObject

// ── Vault storage ─────────────────────────────────────────────────────────────

data class VaultItem(
    val id:                    String,
    val title:                 String,
    val category:              VaultCategory,
    val username:              String,
    // Password ciphertext and its IV, both hex
    val encryptedPasswordCipherHex: String,
    val passwordIvHex:         String,
    val websiteUrl:            String,
    // Optional TOTP secret and notes ciphertexts with their IVs, both hex
    val encryptedTotpSecretCipherHex: String? = null,
    val totpIvHex:             String? = null,
    val encryptedNotesCipherHex: String? = null,
    val notesIvHex:            String? = null,
    val createdAt:             Long,
    val updatedAt:             Long,
    val isDeleted:             Boolean = false,
    val deletedAt:             Long    = 0L
) {
    /** JSON form holding only encrypted secrets — no plaintext password. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id",            id)
        put("title",         title)
        put("category",      category.name)
        put("username",      username)
        put("cipher_pwd",    encryptedPasswordCipherHex)
        put("iv_pwd",        passwordIvHex)
        put("url",           websiteUrl)
        // An absent optional ciphertext or IV is written as an empty string, and fromJson reads an
        // empty string back as null.
        put("cipher_totp",   encryptedTotpSecretCipherHex ?: "")
        put("iv_totp",       totpIvHex ?: "")
        put("cipher_notes",  encryptedNotesCipherHex ?: "")
        put("iv_notes",      notesIvHex ?: "")
        put("created_at",    createdAt)
        put("updated_at",    updatedAt)
        put("is_deleted",    isDeleted)
        put("deleted_at",    deletedAt)
    }

    /** Hex SHA-256 over the identity, ciphertext, update and deletion fields. */
    fun computeEntryHash(): String {
        // Fields are joined with colons in a fixed order. createdAt and the TOTP and notes IVs are
        // left out, so changing only those leaves the hash unchanged.
        val sha = MessageDigest.getInstance("SHA-256")
        val raw = "${id}:${title}:${category.name}:${username}:" +
            "${encryptedPasswordCipherHex}:${passwordIvHex}:${websiteUrl}:" +
            "${encryptedTotpSecretCipherHex ?: ""}:${encryptedNotesCipherHex ?: ""}:" +
            "${updatedAt}:${isDeleted}:${deletedAt}"
        // Each digest byte becomes two lowercase hex digits, so a byte of 10 gives "0a", a byte of
        // -1 gives "ff", and the result is always 64 characters.
        return sha.digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * A missing id, title, cipher_pwd or iv_pwd makes getString throw. An unknown category
         * name makes valueOf throw. Missing timestamps default to the current time, and a missing
         * deletion flag reads as not deleted.
         */
        fun fromJson(json: JSONObject): VaultItem = VaultItem(
            id                       = json.getString("id"),
            title                    = json.getString("title"),
            category                 = VaultCategory.valueOf(json.optString("category", "LOGIN")),
            username                 = json.optString("username", ""),
            encryptedPasswordCipherHex = json.getString("cipher_pwd"),
            passwordIvHex            = json.getString("iv_pwd"),
            websiteUrl               = json.optString("url", ""),
            encryptedTotpSecretCipherHex = json.optString("cipher_totp").takeIf { it.isNotEmpty() },
            totpIvHex                = json.optString("iv_totp").takeIf { it.isNotEmpty() },
            encryptedNotesCipherHex  = json.optString("cipher_notes").takeIf { it.isNotEmpty() },
            notesIvHex               = json.optString("iv_notes").takeIf { it.isNotEmpty() },
            createdAt                = json.optLong("created_at", System.currentTimeMillis()),
            updatedAt                = json.optLong("updated_at", System.currentTimeMillis()),
            isDeleted                = json.optBoolean("is_deleted", false),
            deletedAt                = json.optLong("deleted_at", 0L)
        )
    }
}
