/*
 * Checks the app's plain rules by calling its managers directly with the application context:
 * sign-in link parsing, account and session bookkeeping, TOTP codes and password generation, audit
 * paging and classification, and the passphrase-sealed backup. State carries between calls inside
 * a test, so a login shapes what later profile and session reads return. Tests that need an empty
 * vault clear its memory cache first. The private hotp helper computes codes independently, so the
 * app's TOTP output is checked against a second implementation.
 */
package ua.com.bralania.id.companion

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The rules the jobs rest on: link parsing, account and session bookkeeping, codes, audit, backup. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The Robolectric application, so the managers read and write their preferences inside the
     * test sandbox.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun signInLinksAreParsedIntoChallenges() {
        // A plain https link is not accepted; the app scheme and a bare token both parse.
        assertNull(SecurityAttestationManager.parseSsoUriOrToken("https://example.com/login"))

        // Query values come back percent-decoded: Portal%20X becomes "Portal X", and the encoded
        // redirect becomes a normal https URL.
        val deep = SecurityAttestationManager.parseSsoUriOrToken(
            "bralania://sso?challenge_id=sso_abc&service=Portal%20X&match=42&geo=HIGH_ANOMALY&state=st&redirect_uri=https%3A%2F%2Fa.example%2Fcb"
        )!!
        assertEquals(listOf("sso_abc", "Portal X", "42", "st", "https://a.example/cb"),
            listOf(deep.challengeId, deep.serviceName, deep.matchCode, deep.state, deep.redirectUri))
        // The match code is shuffled in with two other distinct values, giving three options.
        assertEquals(3, deep.matchOptions!!.toSet().size)
        assertTrue(deep.matchOptions!!.contains("42"))
        assertTrue(deep.isGeoAnomaly())
        assertTrue(deep.isDeepLinkInitiated)

        // The qr-auth form takes its id from session, not challenge_id, and the client_id maps to
        // a display name. With no match or geo parameter, there are no options and no anomaly.
        val qr = SecurityAttestationManager.parseSsoUriOrToken("bralania://qr-auth?session=sess_9&client_id=bralania_meshnet")!!
        assertEquals("sess_9", qr.challengeId)
        assertEquals("BRALANIA MeshNet Enterprise Platform", qr.serviceName)
        assertNull(qr.matchOptions)
        assertFalse(qr.isGeoAnomaly())
        // A bare token still yields a challenge, but it is not marked as deep-link initiated.
        assertFalse(SecurityAttestationManager.parseSsoUriOrToken("sess_123")!!.isDeepLinkInitiated)
    }

    @Test
    fun placeholderAccountsAreSignedOutWhenRead() {
        // loginUser accepts the example address, but the profile reads back as signed out and its
        // email loses the "@". A realistic address then reads as authorized.
        SecurityAttestationManager.loginUser(context, "Demo", "user@domain.com")
        assertFalse(SecurityAttestationManager.isUserAuthorized(context))
        assertFalse(SecurityAttestationManager.getUserProfile(context).email.contains("@"))
        SecurityAttestationManager.loginUser(context, "Olena", "olena@bralania.example")
        assertTrue(SecurityAttestationManager.getUserProfile(context).isAuthorized)
        // After logout the list is empty, including the entry for the current phone that is
        // otherwise listed first.
        SecurityAttestationManager.logoutUser(context)
        assertTrue(SecurityAttestationManager.getActiveSessions(context).isEmpty())
    }

    @Test
    fun sessionsArePrunedCappedAndDeduplicated() {
        SecurityAttestationManager.loginUser(context, "Olena", "olena@bralania.example")
        val now = System.currentTimeMillis()
        fun session(id: String, device: String, expiresAt: Long) =
            JSONObject().put("id", id).put("deviceName", device).put("clientApp", "Browser").put("expiresAt", expiresAt)
        // Fourteen stored entries: one that expired a second ago, two on device PC-B with
        // different expiries, and eleven on distinct devices.
        val stored = JSONArray().put(session("expired", "Old PC", now - 1000)).put(session("b", "PC-B", now + 3_600_000))
            .put(session("b2", "PC-B", now + 7_200_000))
        for (i in 1..11) stored.put(session("c$i", "PC-C$i", now + 3_600_000))
        // Robolectric has no Android Keystore, so the session store is the plain fallback file.
        context.getSharedPreferences("bralania_trust_device_prefs", Context.MODE_PRIVATE).edit()
            .putString("active_sessions_json", stored.toString()).commit()

        // Expected read: the expired entry is dropped and the PC-B pair keeps b, the first one
        // stored, even though b2 expires later. The current phone is then put first and the list
        // is cut to ten, so 14 − 1 − 1 = 12 remote entries become b plus c1 to c8.
        val sessions = SecurityAttestationManager.getActiveSessions(context)
        assertEquals("sess_current_phone", sessions.first().id)
        assertEquals(listOf("b") + (1..8).map { "c$it" }, sessions.drop(1).map { it.id })
        // Removal by id persists, so the next read does not bring c1 back.
        SecurityAttestationManager.terminateSession(context, "c1")
        assertFalse(SecurityAttestationManager.getActiveSessions(context).any { it.id == "c1" })
    }

    /**
     * HMAC-SHA1 over the 8-byte big-endian counter, dynamic truncation, then six digits printed as
     * "ddd ddd" to match the app's format.
     */
    private fun hotp(secret: ByteArray, step: Long): String {
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(step).array())
        // The low nibble gives 0..15, so offset + 3 stays inside the 20-byte digest.
        val offset = hash.last().toInt() and 0xF
        // Masking the first byte with 0x7F clears the sign bit, so the 31-bit value is
        // non-negative before the modulo.
        val code = ((hash[offset].toInt() and 0x7F) shl 24) or ((hash[offset + 1].toInt() and 0xFF) shl 16) or
            ((hash[offset + 2].toInt() and 0xFF) shl 8) or (hash[offset + 3].toInt() and 0xFF)
        // Zero padding keeps leading zeros: 1234 becomes "001234", then "001 234".
        return "%06d".format(code % 1_000_000).let { "${it.take(3)} ${it.drop(3)}" }
    }

    @Test
    fun otpauthLinksTotpCodesAndGeneratorBounds() {
        // Only totp links parse; an hotp link yields null.
        assertNull(SecurePasswordVaultService.parseOtpAuthUri("otpauth://hotp/A?secret=X"))
        assertEquals("Acme:bob" to "ABC", SecurePasswordVaultService.parseOtpAuthUri("otpauth://totp/Acme%3Abob?secret=ABC"))
        // When an issuer parameter is present, it replaces the label as the account name.
        assertEquals("Hub" to "ABC", SecurePasswordVaultService.parseOtpAuthUri("otpauth://totp/Acme:bob?secret=ABC&issuer=Hub"))

        // Empties the in-memory vault so that single() below sees only the entry added here.
        SecurePasswordVaultService.zeroizeMemoryCache()
        // RFC 6238's SHA-1 seed "12345678901234567890" in base32.
        SecurePasswordVaultService.addVaultItem(context, "RFC", VaultCategory.LOGIN, "t", "", "", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ")
        // Reading the time step before and after fetching the code lets the check pass even if a
        // 30-second boundary falls in between.
        val before = System.currentTimeMillis() / 30_000
        val code = SecurePasswordVaultService.getActiveMultiTotpAccounts().single().currentCode
        val after = System.currentTimeMillis() / 30_000
        val seed = "12345678901234567890".toByteArray()
        assertTrue(code, code == hotp(seed, before) || code == hotp(seed, after))

        // The requested length is clamped: 3 becomes 8 and 100 becomes 64.
        assertEquals(8, SecurePasswordVaultService.generateCustomPassword(length = 3).first.length)
        assertEquals(64, SecurePasswordVaultService.generateCustomPassword(length = 100).first.length)
        assertEquals(122, SecurePasswordVaultService.generateCustomPassword().second)
        // PIN mode has its own floor: a request for 2 digits gives 4.
        val pin = SecurePasswordVaultService.generateCustomPassword(length = 2, mode = SecurePasswordVaultService.PasswordMode.PIN)
        assertEquals(4, pin.first.length)
        // With every character-class flag off, output still comes back, made only of lowercase
        // letters and digits.
        val none = SecurePasswordVaultService.generateCustomPassword(20, false, false, false, false, false)
        assertTrue(none.first.all { it.isLowerCase() || it.isDigit() })
    }

    @Test
    fun auditEventsArePagedAndClassified() {
        // The log is not cleared first, so paging is checked against whatever size it has after
        // three more events.
        repeat(3) { DataAccessAuditLog.recordAccessEvent("VAULT_SYNC_$it", "p", "f", "h") }
        val all = DataAccessAuditLog.getEvents().size
        // A page past the end resolves to the last page. With 7 events and page size 2, that is
        // page 4 with 1 item; with 8 events, page 4 with 2 items.
        val last = DataAccessAuditLog.getPaginatedEvents(page = 999, pageSize = 2)
        assertEquals((all + 1) / 2, last.currentPage)
        assertEquals(if (all % 2 == 0) 2 else 1, last.items.size)
        val vault = DataAccessAuditLog.getPaginatedEvents(DataAccessAuditLog.AuditFilterCategory.VAULT, pageSize = 100)
        assertTrue(vault.items.all { DataAccessAuditLog.classifyCategory(it) == DataAccessAuditLog.AuditFilterCategory.VAULT })
        assertTrue(vault.totalMatching >= 3)
        // SSO_VAULT is classed AUTH, not VAULT. Changing only accessorName to LOCAL_LAN moves it
        // to SECURITY, so the class follows that field.
        val both = DataAccessAuditLog.AccessEvent("x", "SSO_VAULT", "p", "f", "t", "h")
        assertEquals(DataAccessAuditLog.AuditFilterCategory.AUTH, DataAccessAuditLog.classifyCategory(both))
        assertEquals(DataAccessAuditLog.AuditFilterCategory.SECURITY, DataAccessAuditLog.classifyCategory(both.copy(accessorName = "LOCAL_LAN")))
    }

    @Test
    fun zeroKnowledgeEnvelopeOpensOnlyWithItsPassphrase() {
        val passphrase = "Tr1cky pass!".toCharArray()
        // The caller's passphrase array is overwritten with '0' characters, so restoring below
        // builds a fresh array.
        val envelope = ZeroKnowledgeBackupService.createEncryptedBackup(passphrase, "[{\"id\":\"1\"}]")
        assertTrue(passphrase.all { it == '0' })
        // The envelope must survive a JSON round trip before it is decrypted.
        val parsed = ZeroKnowledgeBackupService.deserializeEnvelopeFromJson(ZeroKnowledgeBackupService.serializeEnvelopeToJson(envelope))
        assertEquals("[{\"id\":\"1\"}]", ZeroKnowledgeBackupService.restoreFromBackup("Tr1cky pass!".toCharArray(), parsed))
        // A wrong passphrase makes restore throw.
        assertTrue(runCatching { ZeroKnowledgeBackupService.restoreFromBackup("wrong".toCharArray(), parsed) }.isFailure)

        // Three lowercase letters score 15; twelve characters that mix cases, digits and a symbol
        // score 100.
        assertEquals(15, ZeroKnowledgeBackupService.evaluatePassphraseStrength("abc").first)
        assertEquals(100, ZeroKnowledgeBackupService.evaluatePassphraseStrength("Abcdefgh12!x").first)
        // Input is trimmed and lower-cased, and the region is dropped; null falls back to uk.
        assertEquals("uk", AppLocaleManager.normalizeLang(" UK-ua "))
        assertEquals("uk", AppLocaleManager.normalizeLang(null))
    }
}
