/*
 * Calls the app's service objects directly with the Robolectric application context, without any
 * activity. Callback-based calls are turned into plain return values by await, which hands a fresh
 * CompletableFuture to the starter and blocks on it for up to 20 s. Tests that reach the network
 * call StandInLauncher.ensureStarted first. The vault's in-memory cache and the audit log live
 * beyond a single call, so vault tests zeroize the cache before they add items.
 */
package ua.com.bralania.id.companion

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread

/** The public calls P1 to P12, with the rules and error paths they rest on. */
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The lambda starts the call and completes the future from its callback. For example,
     * await<Boolean> { f -> call { ok, _ -> f.complete(ok) } } returns ok. A callback that never
     * fires ends in a TimeoutException after 20 s.
     */
    private fun <T> await(start: (CompletableFuture<T>) -> Unit): T = CompletableFuture<T>().also(start).get(20, TimeUnit.SECONDS)

    @Test
    fun p1_offlineCredentialsVerifyOnlyWhenTrustedAndFresh() {
        // The last argument selects the zero-knowledge form. A full payload verifies and returns
        // the holder name and document number, and its receipt is SHA256: followed by 16 lowercase
        // hex digits.
        val full = OfflineCredentialVerifier.generateVerifiableQrPayload("Паспорт", "Olena K", "EX123", false)
        val ok = OfflineCredentialVerifier.verifyCredentialPayload(full)
        assertTrue(ok.reason, ok.isValid)
        assertEquals(listOf("Olena K", "EX123"), listOf(ok.holderName, ok.docNumber))
        assertTrue(ok.verificationReceipt.matches(Regex("SHA256:[0-9a-f]{16}")))
        val zkp = OfflineCredentialVerifier.verifyCredentialPayload(OfflineCredentialVerifier.generateVerifiableQrPayload("Паспорт", "Olena K", "EX123", true))
        assertTrue(zkp.isValid)
        // In the zero-knowledge form the payload still verifies, but the holder name is not
        // revealed.
        assertNotEquals("Olena K", zkp.holderName)

        // Each case changes one field of a valid payload. A foreign issuer and an exp of 1 (long
        // past in either seconds or milliseconds) are both refused.
        assertFalse(OfflineCredentialVerifier.verifyCredentialPayload(JSONObject(full).put("issuer", "did:other:ca").toString()).isValid)
        assertFalse(OfflineCredentialVerifier.verifyCredentialPayload(JSONObject(full).put("exp", 1L).toString()).isValid)
        // A payload without an issuer or an expiry, or whose fields differ from the signed ones, is not valid.
        assertFalse(OfflineCredentialVerifier.verifyCredentialPayload(JSONObject(full).apply { remove("issuer") }.toString()).isValid)
        assertFalse(OfflineCredentialVerifier.verifyCredentialPayload(JSONObject(full).apply { remove("exp") }.toString()).isValid)
        assertFalse(OfflineCredentialVerifier.verifyCredentialPayload(JSONObject(full).put("holder", "Ivan P").toString()).isValid)
        // Text that is not JSON is refused with an empty receipt rather than an exception.
        val broken = OfflineCredentialVerifier.verifyCredentialPayload("not json")
        assertFalse(broken.isValid)
        assertEquals("", broken.verificationReceipt)
    }

    @Test
    fun p2_sharingRequestsByCodeAndTheAuditedReceipt() {
        // The code is trimmed before lookup. An unknown four-digit code still gives a generic
        // request that names the code, while a three-digit code gives null.
        assertEquals("4819", RequestSharingService.fetchRequestByCode(" 4819 ")!!.requestCode)
        val generic = RequestSharingService.fetchRequestByCode("5555")!!
        assertTrue(generic.requesterName.contains("5555"))
        assertNull(RequestSharingService.fetchRequestByCode("123"))
        val receipt = RequestSharingService.submitSignedPackage(generic, "Olena", "EX1", "123")
        assertTrue(receipt.isDelivered)
        assertTrue(receipt.receiptHash.matches(Regex("RECEIPT-ZDR-[0-9A-F-]{12}")))
        // Submitting records an audit event with the same receipt hash and the requester's name.
        assertTrue(DataAccessAuditLog.getEvents().any { it.receiptHash == receipt.receiptHash && it.accessorName == generic.requesterName })
    }

    @Test
    fun p3_documentRegistryListsTheFourDocumentsInOrder() {
        assertEquals(
            listOf(DocumentRegistry.DocumentCategory.IDENTITY_PASSPORT, DocumentRegistry.DocumentCategory.TAX_REGISTRATION,
                DocumentRegistry.DocumentCategory.TRANSPORT_VEHICLE, DocumentRegistry.DocumentCategory.CORPORATE_BADGE),
            DocumentRegistry.getAllRegisteredDocuments().map { it.category }
        )
    }

    @Test
    fun p4_watchPairingFreshnessAndBeaconPacket() {
        // Without the BLUETOOTH_CONNECT permission and an enabled adapter, the lookup finds no
        // watch.
        assertNull(WearCompanionProtocol.getPairedCompanionWatch(context))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val headset = adapter.getRemoteDevice("00:11:22:33:44:01").also { shadowOf(it).setName("Buds") }
        val watch = adapter.getRemoteDevice("00:11:22:33:44:02").also { shadowOf(it).setName("Pixel Watch 3") }
        // With only the headset bonded there is still no result. Once the second device is bonded,
        // its address is returned.
        shadowOf(adapter).setBondedDevices(setOf(headset))
        assertNull(WearCompanionProtocol.getPairedCompanionWatch(context))
        shadowOf(adapter).setBondedDevices(setOf(headset, watch))
        assertEquals("00:11:22:33:44:02", WearCompanionProtocol.getPairedCompanionWatch(context)!!.deviceAddress)

        val now = System.currentTimeMillis()
        // A request 1 s old is fresh. One 61 s old is stale, and one stamped 5 s in the future is
        // also refused.
        assertTrue(WearCompanionProtocol.isApprovalRequestFresh(now - 1000))
        assertFalse(WearCompanionProtocol.isApprovalRequestFresh(now - 61_000))
        assertFalse(WearCompanionProtocol.isApprovalRequestFresh(now + 5_000))

        val packet = WearCompanionProtocol.createOfflineBleBeaconPacket("sess_1", "123456")
        // The beacon is 20 bytes and the same for the same inputs, while a one-digit change in the
        // code changes it.
        assertEquals(20, packet.size)
        assertArrayEquals(packet, WearCompanionProtocol.createOfflineBleBeaconPacket("sess_1", "123456"))
        assertFalse(packet.contentEquals(WearCompanionProtocol.createOfflineBleBeaconPacket("sess_1", "123457")))
    }

    @Test
    fun p5_canaryAccessTripsTheWire() {
        val canary = CanaryTokenGuard.createDecoyVaultItem()
        assertTrue(canary.id.startsWith(CanaryTokenGuard.CANARY_ID_PREFIX))
        // The vault cache is cleared first, so the single real item is the only one present.
        SecurePasswordVaultService.zeroizeMemoryCache()
        SecurePasswordVaultService.addVaultItem(context, "Real", VaultCategory.LOGIN, "me", "pw")
        // Access to a real id passes and leaves the vault unchanged.
        assertTrue(CanaryTokenGuard.inspectAccess(context, "item_real", "TEST"))
        assertEquals(1, SecurePasswordVaultService.getAllItems().size)

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("pw", "copied secret"))
        // Touching the canary id fails, empties the vault, replaces the clipboard text and logs
        // CANARY_BREACH_DETECTED for the accessor.
        assertFalse(CanaryTokenGuard.inspectAccess(context, canary.id, "INTRUDER"))
        assertTrue(SecurePasswordVaultService.getAllItems().isEmpty())
        assertNotEquals("copied secret", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
        assertTrue(DataAccessAuditLog.getEvents().any { it.accessorName == "INTRUDER" && it.purpose == "CANARY_BREACH_DETECTED" })
    }

    @Test
    fun p6_jwksIsFetchedThenRevalidatedWithItsETag() {
        StandInLauncher.ensureStarted()
        // The first fetch must succeed. The second must succeed without an update, which is the
        // revalidated, unchanged result.
        val first = await<Pair<Boolean, Boolean>> { f -> JwksKeyCacheManager.revalidateJwks(context) { ok, updated -> f.complete(ok to updated) } }
        assertTrue(first.first)
        val second = await<Pair<Boolean, Boolean>> { f -> JwksKeyCacheManager.revalidateJwks(context) { ok, updated -> f.complete(ok to updated) } }
        assertEquals(true to false, second)
        val keys = JSONObject(JwksKeyCacheManager.getActiveJwks(context)).getJSONArray("keys")
        // The first key in the active set must not carry the kid named here.
        assertNotEquals("bralania-id-subca-2026-01", keys.getJSONObject(0).optString("kid"))
    }

    @Test
    fun p7_pinnedClientPinsOnlyTheGatewaysAndReachesOtherHosts() {
        StandInLauncher.ensureStarted()
        // Pin matching ignores case and covers the listed hosts themselves but not a deeper
        // subdomain. Three pins are registered for the trust host.
        assertTrue(SecureNetworkClient.isHostPinned("TRUST.kelvora.example"))
        assertTrue(SecureNetworkClient.isHostPinned("api.kelvora.example"))
        assertFalse(SecureNetworkClient.isHostPinned("x.api.kelvora.example"))
        assertEquals(3, SecureNetworkClient.client.certificatePinner.findMatchingPins("trust.kelvora.example").size)
        val request = Request.Builder().url("https://trust.acme.example/api/verification/ecosystem/jwks").build()
        // A host without pins is still reached, with a 200 reply, through the same client.
        SecureNetworkClient.client.newCall(request).execute().use { assertEquals(200, it.code) }

        // A gateway that speaks TLS 1.2 only is reached through the MODERN_TLS fallback.
        val keys = KeyStore.getInstance("PKCS12").apply {
            // The server key comes from server.p12 next to the configured trust store, opened with
            // the password given here.
            File(System.getProperty("javax.net.ssl.trustStore")!!).resolveSibling("server.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        (ssl.serverSocketFactory.createServerSocket(0, 5, InetAddress.getByName("127.0.0.1")) as SSLServerSocket).use { gateway ->
            gateway.enabledProtocols = arrayOf("TLSv1.2")
            // The server thread is a daemon, and each accept is wrapped in runCatching, so a
            // failed handshake neither ends the loop nor keeps the JVM running.
            thread(isDaemon = true) {
                repeat(2) {   // the TLS 1.3 attempt, refused, then the fallback
                    runCatching {
                        gateway.accept().use { socket ->
                            val reader = socket.getInputStream().bufferedReader()
                            // Reads request headers up to the blank line, then answers 204 and
                            // closes the connection.
                            while (!reader.readLine().isNullOrEmpty()) { }
                            socket.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".toByteArray())
                        }
                    }
                }
            }
            // The request goes to the TLS 1.2-only server's port. A 204 shows that the client
            // finished a handshake there.
            val call = Request.Builder().url("https://trust.acme.example:${gateway.localPort}/").build()
            SecureNetworkClient.client.newCall(call).execute().use { assertEquals(204, it.code) }
        }
    }

    @Test
    fun p8_breakGlassTicketVerifiesOfflineOnlyForItsDevice() {
        val ticket = BreakGlassEmergencyChannelManager.generateBreakGlassTicket(context)
        val hw = SecurityAttestationManager.getHardwareFingerprint()
        // The ticket verifies with its own code and device fingerprint. The same code also
        // verifies with surrounding spaces and with spaces in place of dashes.
        assertTrue(BreakGlassEmergencyChannelManager.verifyTicketOffline(ticket.numericCode, hw))
        assertTrue(BreakGlassEmergencyChannelManager.verifyTicketOffline(" " + ticket.numericCode.replace("-", " "), hw))
        // A different code, or the right code with another fingerprint, is refused.
        assertFalse(BreakGlassEmergencyChannelManager.verifyTicketOffline("0000-0000", hw))
        assertFalse(BreakGlassEmergencyChannelManager.verifyTicketOffline(ticket.numericCode, "00000000-00000000"))
    }

    @Test
    fun p9_vaultMergeIsLastWriterWinsWithTombstonesAndAnOrderFreeMerkleRoot() {
        SecurePasswordVaultService.zeroizeMemoryCache()
        val local = SecurePasswordVaultService.addVaultItem(context, "Local", VaultCategory.LOGIN, "a", "pw")
        val other = local.copy(id = "item_other", title = "Other")
        // A copy with a new id is new, so merging it changes the vault and returns true. The
        // Merkle root is taken after that merge.
        assertTrue(SecurePasswordVaultService.mergeVaultItemsCRDT(context, listOf(other)))
        val root = SecurePasswordVaultService.computeVaultMerkleRoot()

        // An older timestamp and an equal one both lose, so nothing changes and the root stays the
        // same. Only a strictly newer updatedAt replaces the title.
        assertFalse(SecurePasswordVaultService.mergeVaultItemsCRDT(context, listOf(local.copy(title = "Older", updatedAt = local.updatedAt - 1))))
        assertFalse(SecurePasswordVaultService.mergeVaultItemsCRDT(context, listOf(local.copy(title = "Tie"))))
        assertEquals(root, SecurePasswordVaultService.computeVaultMerkleRoot())
        assertTrue(SecurePasswordVaultService.mergeVaultItemsCRDT(context, listOf(local.copy(title = "Newer", updatedAt = local.updatedAt + 1))))
        assertEquals("Newer", SecurePasswordVaultService.getAllItems().first { it.id == local.id }.title)

        val before = SecurePasswordVaultService.computeVaultMerkleRoot()
        // Deleting returns true only for an id that exists. The deletion changes the Merkle root
        // and leaves only the local item listed.
        assertTrue(SecurePasswordVaultService.deleteVaultItem(context, other.id))
        assertFalse(SecurePasswordVaultService.deleteVaultItem(context, "item_missing"))
        assertEquals(listOf(local.id), SecurePasswordVaultService.getAllItems().map { it.id })
        assertNotEquals(before, SecurePasswordVaultService.computeVaultMerkleRoot())
        // An edit made before the deletion does not bring the item back.
        val tombstone = SecurePasswordVaultService.getAllItemsIncludingTombstones().first { it.id == other.id }
        // A remote edit dated before the tombstone's deletedAt loses to the deletion, so the item
        // stays gone.
        assertFalse(SecurePasswordVaultService.mergeVaultItemsCRDT(context, listOf(other.copy(updatedAt = tombstone.deletedAt - 1))))
        assertEquals(listOf(local.id), SecurePasswordVaultService.getAllItems().map { it.id })
    }

    @Test
    fun p10_meshNetApprovalAndWorkstationPairing() {
        StandInLauncher.ensureStarted()
        val email = AppDriver.uniqueEmail("p10")
        AppDriver.signInDirectly(context, email)
        // The server issues a mesh session token for the signed-in e-mail, and the test reads it
        // from the reply by regex.
        val token = Regex("\"session_token\"\\s*:\\s*\"([^\"]+)\"").find(StandInLauncher.actor("/standin/mesh-session?email=${AppDriver.encode(email)}"))!!.groupValues[1]
        val approved = await<Pair<Boolean, String?>> { f -> SecurityAttestationManager.approveMeshNetFastLogin(context, token, "sig") { ok, m -> f.complete(ok to m) } }
        assertTrue(approved.second, approved.first)
        // Approving the same token a second time fails, and the message names the MeshNet session.
        val replay = await<Pair<Boolean, String?>> { f -> SecurityAttestationManager.approveMeshNetFastLogin(context, token, "sig") { ok, m -> f.complete(ok to m) } }
        assertFalse(replay.first)
        assertTrue(replay.second!!.contains("MeshNet session"))

        assertTrue(await<Boolean> { f -> SecurityAttestationManager.pairWorkstation(context, "Lab-PC") { ok, _ -> f.complete(ok) } })
        val names = mutableListOf<String>()
        val fetched = CompletableFuture<String>()
        // This callback form of getPairedWorkstation delivers a name twice. Names are collected
        // under a lock, and the future completes on the second one, so both must be Lab-PC.
        SecurityAttestationManager.getPairedWorkstation(context) { name -> synchronized(names) { names += name }; if (names.size == 2) fetched.complete(name) }
        assertEquals("Lab-PC", fetched.get(20, TimeUnit.SECONDS))
        assertEquals(listOf("Lab-PC", "Lab-PC"), names)

        SecurityAttestationManager.setDevicePaired(context, false)
        assertFalse(SecurityAttestationManager.isDevicePaired(context))
        // The pairing flag follows setDevicePaired, and the one-argument overload returns the name
        // that was stored with it.
        SecurityAttestationManager.setDevicePaired(context, true, "Desk-PC")
        assertTrue(SecurityAttestationManager.isDevicePaired(context))
        assertEquals("Desk-PC", SecurityAttestationManager.getPairedWorkstation(context))
    }

    @Test
    fun p11_translationsFollowTheActiveLanguage() {
        AppLocaleManager.init(context)
        // tKey replaces each {name} placeholder with its value's text, so the number 7 becomes
        // "7".
        assertEquals("Код для a@b.example: 7", AppLocaleManager.tKey("companion.test.k000000", "Код для {v0}: {v1}", "v0" to "a@b.example", "v1" to 7))
        AppLocaleManager.setLanguage(context, "en")
        assertEquals("Gateway", AppLocaleManager.translateString("en", "Шлюз"))
        // For a known Ukrainian text, the dictionary's English wins over the English argument. An
        // unknown text falls back to the English argument.
        assertEquals("Sign in", AppLocaleManager.t(context, "Увійти", "Login", "Войти"))
        assertEquals("Fallback", AppLocaleManager.t(context, "Невідомий текст", "Fallback", "Запасной"))
        // translateString returns unknown text unchanged, including its spaces.
        assertEquals("  Невідомий  ", AppLocaleManager.translateString("en", "  Невідомий  "))
        AppLocaleManager.setLanguage(context, "ua")
        // Setting "ua" is stored as "uk". In Ukrainian, t returns the Ukrainian argument as it is.
        assertEquals("uk", AppLocaleManager.getLanguage(context))
        assertEquals("Невідомий текст", AppLocaleManager.t(context, "Невідомий текст", "Fallback", "Запасной"))
    }

    @Test
    fun p12_updateCheckAndApkIntegrity() {
        val result = SecureUpdateManager.checkForUpdates(context)
        // The check reports no update and returns the built-in release info.
        assertFalse(result.isUpdateAvailable)
        assertEquals(SecureUpdateManager.TARGET_RELEASE_INFO, result.updateInfo)

        val apk = File(context.cacheDir, "test.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        // The hash is compared without regard to case, so the uppercase hex digest is accepted.
        assertTrue(SecureUpdateManager.verifyApkIntegrity(apk, sha.uppercase()))
        // Prefixing 00 and keeping 64 characters gives a wrong hash of the right length, which is
        // refused.
        assertFalse(SecureUpdateManager.verifyApkIntegrity(apk, "00$sha".take(64)))
        // The built-in release info carries no hash: nothing confirms the file.
        assertFalse(SecureUpdateManager.verifyApkIntegrity(apk, SecureUpdateManager.TARGET_RELEASE_INFO.expectedSha256))
        // A file that does not exist is refused rather than raising an exception.
        assertFalse(SecureUpdateManager.verifyApkIntegrity(File(context.cacheDir, "missing.apk"), sha))
    }
}
