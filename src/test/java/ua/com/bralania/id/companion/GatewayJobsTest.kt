/*
 * Drives the lock screen and the gateway end to end through MainActivity's views, with server-side
 * moves (issuing challenges, QR payloads and status lookups) made through StandInLauncher.actor.
 * Each test gets a fresh activity from JobsTest, types and clicks through AppDriver, then polls
 * with waitUntil, because server replies arrive on worker threads and only reach the views after
 * the main looper is idled. Server replies are read with the field helper, which pulls one string
 * value out of a JSON text. Sign-in tests each take their own e-mail from uniqueEmail, so one
 * test's accounts, passkeys and sessions do not show up in another's.
 */
package ua.com.bralania.id.companion

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.succeedBiometricPrompt
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ua.com.bralania.id.companion.AppDriver.Companion.encode
import ua.com.bralania.id.companion.AppDriver.Companion.waitForHubSync
import ua.com.bralania.id.companion.AppDriver.Companion.waitUntil
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

/** Jobs J2 and J4 to J13: the lock screen and the gateway, driven through MainActivity's views. */
@RunWith(RobolectricTestRunner::class)
class GatewayJobsTest : JobsTest() {

    /**
     * Sends the path to StandInLauncher.actor and returns the reply text, which the tests here
     * read as JSON.
     */
    private fun actor(path: String) = StandInLauncher.actor(path)

    /**
     * Takes the first "name": "value" pair with a quoted value, so numeric or nested values are
     * not found. A missing field fails the test through the !! rather than through an assertion.
     * For example, {"status": "APPROVED"} with name status gives APPROVED.
     */
    private fun field(json: String, name: String) = Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"").find(json)!!.groupValues[1]

    /**
     * Opens the PIN modal with the given button, fills the three fields and saves. The
     * confirmation defaults to the new PIN, so only a mismatch test has to pass it. Each click
     * idles the main looper, so the modal's verdict is on screen when this returns.
     */
    private fun openPinSetup(button: Int, current: String, new: String, confirm: String = new) {
        app.click(button)
        app.type(R.id.etCurrentMasterPin, current)
        app.type(R.id.etNewMasterPin, new)
        app.type(R.id.etConfirmMasterPin, confirm)
        app.click(R.id.btnSaveMasterPin)
    }

    @Test
    fun j2_masterPinLockPinSetupAndDuressDecoy() {
        // A wrong PIN shows the error and leaves the lock screen up.
        app.unlock("1111")
        assertTrue(app.isShown(R.id.tvMasterPinError))
        assertTrue(app.isShown(R.id.layoutMasterLockScreen))

        // A mismatched confirmation and a two-digit PIN are each refused with their own subtitle
        // text. The third call, a valid change, closes the modal.
        openPinSetup(R.id.btnOpenPinSetupFromLock, "2026", "4321", "4322")
        assertTrue(app.text(R.id.tvPinSetupSubtitle).contains("не збігаються"))
        openPinSetup(R.id.btnOpenPinSetupFromLock, "2026", "12")
        assertTrue(app.text(R.id.tvPinSetupSubtitle).contains("від 4 до 8"))
        openPinSetup(R.id.btnOpenPinSetupFromLock, "2026", "4321")
        assertFalse(app.isShown(R.id.layoutMasterPinSetupModal))
        // After the change, the default PIN that AppDriver.unlock uses no longer opens the lock
        // and the new one does.
        app.unlock("2026")
        assertTrue(app.isShown(R.id.layoutMasterLockScreen))
        app.unlock("4321")
        assertFalse(app.isShown(R.id.layoutMasterLockScreen))

        app.select(R.id.nav_security)
        // The duress switch is turned on before the duress PIN is set, and the status text then
        // confirms it.
        app.view<SwitchCompat>(R.id.switchDuressEnabled).isChecked = true
        openPinSetup(R.id.btnConfigureDuressPin, "4321", "9999")
        assertEquals("Duress-захист увімкнено", app.text(R.id.tvDuressStatus))
        app.click(R.id.btnQuickLock)
        assertTrue(app.isShown(R.id.layoutMasterLockScreen))
        // The duress PIN also clears the lock screen. This unlock is what the decoy vault check
        // below depends on.
        app.unlock("9999")
        assertFalse(app.isShown(R.id.layoutMasterLockScreen))

        // A real item is put in the vault after the duress unlock. The vault list must still equal
        // the decoy titles in order, so "Real bank" must not appear.
        SecurePasswordVaultService.addVaultItem(app.activity, "Real bank", VaultCategory.LOGIN, "me", "secret")
        app.select(R.id.nav_vault)
        app.click(R.id.btnUnlockVaultBiometricPrf)
        // The button starts a BiometricPrompt. Robolectric has no sensor, so success is delivered
        // to the prompt's callback directly.
        succeedBiometricPrompt(app.activity)
        val titles = rowTexts(R.id.containerVaultItems, R.id.tvVaultTitle)
        assertEquals(SecurePasswordVaultService.getDecoyVaultItems().map { it.title }, titles)
    }

    /**
     * Reads the TextView with the given id from each child of the container, in child order. A
     * child without that id fails through find's !!.
     */
    private fun rowTexts(container: Int, id: Int): List<String> {
        val group = app.view<LinearLayout>(container)
        return (0 until group.childCount).map { group.getChildAt(it).find<TextView>(id).text.toString() }
    }

    @Test
    fun j4_signInByEmailCodeAuthorizesTheGateway() {
        // The first start leaves the hub's texts in i18n_hub_cache.json; the sign-in is on the second.
        waitForHubSync(app.activity)
        // The first activity is destroyed only after its hub sync, and a new AppDriver starts the
        // second run. That second start is the one that signs in.
        app.finish()
        app = AppDriver()
        app.unlock()
        val email = AppDriver.uniqueEmail("j4")
        app.signIn(email)
        // The name is compared only after the hub sync that follows sign-in has finished.
        waitForHubSync(app.activity)
        assertEquals(SecurityAttestationManager.getUserProfile(app.activity).fullName, app.text(R.id.tvUserName))
        assertFalse(app.isShown(R.id.cardUnauthorizedGateway))
        assertFalse(app.isShown(R.id.layoutAccountAuthModal))
        assertEquals(SecurityAttestationManager.getHardwareFingerprint(), app.text(R.id.tvHardwareIdShort))
        assertEquals(email, app.text(R.id.tvSubtitle))
        assertTrue(app.text(R.id.tvAuthorizedGatewayTitle).isNotEmpty())
        assertTrue(app.text(R.id.tvDeviceHardwareModel).isNotEmpty())
    }

    @Test
    fun j5_passkeySignInNeedsAnEnrolledPasskey() {
        // No code sign-in comes first, so the passkey attempt is for an e-mail with no enrolled
        // passkey.
        app.unlock()
        val email = AppDriver.uniqueEmail("j5")
        app.type(R.id.etAuthEmailInput, email)
        app.click(R.id.btnPasskeyAuth)
        succeedBiometricPrompt(app.activity)
        // The refusal comes back asynchronously as the e-mail field's error, so the test polls for
        // it before reading its text.
        waitUntil("no passkey refused") { app.view<EditText>(R.id.etAuthEmailInput).error != null }
        assertTrue(app.view<EditText>(R.id.etAuthEmailInput).error.contains("No passkey"))

        // After enrolling one passkey, logging out from the security tab shows the unauthorized
        // card again.
        app.signIn(email)
        app.click(R.id.btnAddNewPasskey)
        waitUntil("passkey enrolled") { app.text(R.id.tvPasskeysCountBadge) == "1" }
        app.select(R.id.nav_security)
        app.click(R.id.btnLogoutAccount)
        assertTrue(app.isShown(R.id.cardUnauthorizedGateway))

        // Clears the earlier refusal, so the field starts this second attempt without the old
        // error.
        app.view<EditText>(R.id.etAuthEmailInput).error = null
        app.type(R.id.etAuthEmailInput, email)
        app.click(R.id.btnPasskeyAuth)
        succeedBiometricPrompt(app.activity)
        // The same e-mail, now with a passkey, is authorized after the biometric step, and the
        // profile carries that e-mail.
        waitUntil("authorized by passkey") { app.isShown(R.id.cardAuthorizedGateway) }
        assertEquals(email, SecurityAttestationManager.getUserProfile(app.activity).email)
    }

    @Test
    fun j6_workstationBindingByQrTokenAndRefusalOfAnUnknownOne() {
        app.unlock()
        val email = AppDriver.uniqueEmail("j6")
        app.click(R.id.btnScanQrAuth)
        assertTrue(app.isShown(R.id.layoutQrScanModal))
        // A token the server never issued is typed in by hand and must be refused in the camera
        // status text.
        app.type(R.id.etManualQrToken, "BIND-unknown")
        app.click(R.id.btnSimulateQrScan)
        waitUntil("unknown code refused") { app.text(R.id.tvCameraScanStatus).contains("Unknown or already used") }

        // The server issues a bind payload for this e-mail and workstation. It is handed to
        // handleScannedQr directly, as a successful scan would. Binding signs the user in, closes
        // the scan modal and shows the e-mail as subtitle.
        val payload = field(actor("/standin/qr-bind?email=${encode(email)}&workstation=Office-PC"), "qr_payload")
        app.activity.handleScannedQr(payload)
        waitUntil("authorized by QR") { app.isShown(R.id.cardAuthorizedGateway) }
        assertFalse(app.isShown(R.id.layoutQrScanModal))
        assertEquals(email, app.text(R.id.tvSubtitle))
    }

    @Test
    fun j7_signInRequestsFromStreamDeepLinkAndQrAreApprovedOrRejected() {
        app.unlock()
        val email = AppDriver.uniqueEmail("j7")
        app.signIn(email)

        // Push stream, number matching, redirect.
        val matched = actor("/standin/sso-challenge?email=${encode(email)}&match_code=42&service=Portal&redirect_uri=${encode("https://portal.example/cb")}&state=s1")
        // The challenge arrives on the app's push stream, so the test waits for the modal. It then
        // checks the service name, a timer of 60, and three distinct number choices.
        waitUntil("request shown") { app.isShown(R.id.layoutAuthRequestModal) }
        assertEquals("Portal", app.text(R.id.tvPushRequestService))
        assertEquals("60", app.text(R.id.tvAuthTimerCount))
        val choices = listOf(R.id.btnMatchChoice1, R.id.btnMatchChoice2, R.id.btnMatchChoice3)
        assertEquals(3, choices.map { app.text(it) }.toSet().size)
        // A wrong number followed by confirm must leave the modal open. Only the matching number,
        // 42 here, approves.
        app.click(choices.first { app.text(it) != "42" })
        app.click(R.id.btnConfirmPushAuth)
        assertTrue(app.isShown(R.id.layoutAuthRequestModal))
        app.click(choices.first { app.text(it) == "42" })
        app.click(R.id.btnConfirmPushAuth)
        val challengeId = field(matched, "challenge_id")
        // Approval is confirmed at the server by polling the challenge status.
        waitUntil("approved at the portal") { field(actor("/standin/sso-status?challenge_id=$challengeId"), "status") == "APPROVED" }
        // The redirect is started after the server replies, so the test waits for the next started
        // activity. It must be a VIEW intent to the redirect URI carrying an sso_token and the
        // original state s1.
        val redirect = AppDriver.waitForValue { shadowOf(app.activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, redirect.action)
        assertTrue(redirect.data.toString().startsWith("https://portal.example/cb?sso_token=ssot_"))
        assertEquals("s1", redirect.data!!.getQueryParameter("state"))

        // Push stream, rejected.
        val rejected = field(actor("/standin/sso-challenge?email=${encode(email)}&service=Other"), "challenge_id")
        waitUntil("request shown") { app.isShown(R.id.layoutAuthRequestModal) }
        // Rejecting closes the modal at once, but the server's REJECTED status only shows up
        // later, hence the poll.
        app.click(R.id.btnRejectPushAuth)
        assertFalse(app.isShown(R.id.layoutAuthRequestModal))
        waitUntil("rejected at the portal") { field(actor("/standin/sso-status?challenge_id=$rejected"), "status") == "REJECTED" }

        // Deep link from an unusual location: the step-up master PIN must pass.
        val anomaly = actor("/standin/sso-challenge?geo=HIGH_ANOMALY")
        // newIntent delivers the deep link to the running activity, as a tap on a link would.
        // Idling the looper lets the step-up PIN field appear.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(field(anomaly, "deep_link"))))
        ShadowLooper.idleMainLooper()
        assertTrue(app.isShown(R.id.etStepUpGeoPin))
        // A wrong step-up PIN sets an error on the field and approves nothing. The default master
        // PIN from AppDriver.unlock then passes, and the server reports APPROVED.
        app.type(R.id.etStepUpGeoPin, "0000")
        app.click(R.id.btnConfirmPushAuth)
        assertNotNull(app.view<EditText>(R.id.etStepUpGeoPin).error)
        app.type(R.id.etStepUpGeoPin, "2026")
        app.click(R.id.btnConfirmPushAuth)
        val anomalyId = field(anomaly, "challenge_id")
        waitUntil("approved with step-up") { field(actor("/standin/sso-status?challenge_id=$anomalyId"), "status") == "APPROVED" }
    }

    @Test
    fun j7_qrSessionLinkGoesThroughTheSessionInfo() {
        app.unlock()
        app.signIn(AppDriver.uniqueEmail("j7qr"))
        val created = actor("/standin/sso-challenge?service=Web&match_code=17")
        // Opens the scan modal from the header first, so the test can check that handling the link
        // closes it again.
        app.click(R.id.btnHeaderScanQr)
        // A session QR link leads to the same number-matching modal as a push request; 17 is the
        // match code the challenge was created with.
        app.activity.handleScannedQr(field(created, "qr_link"))
        waitUntil("request shown") { app.isShown(R.id.layoutAuthRequestModal) }
        assertFalse(app.isShown(R.id.layoutQrScanModal))
        val choices = listOf(R.id.btnMatchChoice1, R.id.btnMatchChoice2, R.id.btnMatchChoice3)
        app.click(choices.first { app.text(it) == "17" })
        app.click(R.id.btnConfirmPushAuth)
        val id = field(created, "challenge_id")
        waitUntil("approved at the portal") { field(actor("/standin/sso-status?challenge_id=$id"), "status") == "APPROVED" }

        // Scanning the same link after it was answered is refused, and the refusal shows up only
        // as a toast that mentions QR.
        app.activity.handleScannedQr(field(created, "qr_link"))
        waitUntil("answered session refused") { ShadowToast.getTextOfLatestToast()?.contains("QR") == true }
    }

    @Test
    fun j8_localNetworkWorkstationSignIn() {
        app.unlock()
        app.signIn(AppDriver.uniqueEmail("j8"))
        val challenge = AppDriver.waitForValue { runCatching { get("http://127.0.0.1:8443/bralania/p2p/challenge") }.getOrNull() }
        // The reply must contain PENDING_BIOMETRIC_APPROVAL. Its challenge_id builds the status
        // path used by every later status query.
        assertTrue(challenge.contains("PENDING_BIOMETRIC_APPROVAL"))
        val status = "/bralania/p2p/status?challenge_id=" + JSONObject(challenge).getString("challenge_id")
        waitUntil("request card shown") { app.isShown(R.id.cardPendingAuthRequest) }
        // The request card names the workstation by its loopback address.
        assertTrue(app.text(R.id.tvAuthRequesterDetails).contains("127.0.0.1"))
        assertTrue(get("http://127.0.0.1:8443$status").contains("\"PENDING\""))
        // A second workstation's request does not replace the pending one.
        assertTrue(getFrom("127.0.0.2", "/bralania/p2p/challenge").startsWith("HTTP/1.1 409"))
        // Approving on the phone hides the card. After that, a status query with the right
        // challenge id from the asking address reports APPROVED.
        app.click(R.id.btnApproveAuthSession)
        assertFalse(app.isShown(R.id.cardPendingAuthRequest))
        assertTrue(get("http://127.0.0.1:8443$status").contains("APPROVED"))
        // Only the workstation that asked, naming its challenge, learns of the approval.
        assertFalse(get("http://127.0.0.1:8443/bralania/p2p/status").contains("APPROVED"))
        assertFalse(getFrom("127.0.0.2", status).contains("APPROVED"))
    }

    /** A plain GET to the phone's LAN server from another local address, as another workstation. */
    private fun getFrom(localAddress: String, path: String): String = Socket().use { socket ->
        socket.bind(InetSocketAddress(localAddress, 0))
        socket.connect(InetSocketAddress("127.0.0.1", 8443), 2000)
        // Sends a raw HTTP/1.1 request. The reply, status line included, is returned whatever its
        // code, which lets callers check for 409.
        socket.getOutputStream().write("GET $path HTTP/1.1\r\nHost: phone\r\n\r\n".toByteArray())
        // readBytes returns only at the end of the stream, so the reply is complete once the
        // server closes the connection.
        String(socket.getInputStream().readBytes())
    }

    /**
     * Plain GET with a 2 s connect and a 5 s read timeout. For an error status,
     * HttpURLConnection's inputStream throws, so only successful replies come back as text.
     */
    private fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 2000
        c.readTimeout = 5000
        return c.inputStream.use { String(it.readBytes()) }
    }

    @Test
    fun j9_trustServicesAreListed() {
        app.unlock()
        val services = SecurityAttestationManager.getTrustServices()
        // The count badge and the list rows, in order, must match what getTrustServices returns.
        assertEquals("${services.size}", app.text(R.id.tvTrustServicesCount))
        assertEquals(services.map { it.name }, rowTexts(R.id.containerTrustServices, R.id.tvServiceName))
    }

    @Test
    fun j10_activeSessionsInspectorRevokeAndTerminateAll() {
        app.unlock()
        app.signIn(AppDriver.uniqueEmail("j10"))
        // Remote sessions appear after sign-in, so the test waits until the count shows at least
        // two before it opens row 1.
        waitUntil("remote sessions") { app.text(R.id.tvActiveSessionsCount).toInt() >= 2 }
        val rows = app.view<LinearLayout>(R.id.containerActiveSessions)
        val count = rows.childCount
        rows.getChildAt(1).performClick()
        val inspector = latestDialog()
        // The inspector fills its DBSC status later. The test waits until the text is non-empty
        // and has no "…" before revoking.
        waitUntil("DBSC registered") { inspector.find<TextView>(R.id.tvInspectorDbscStatus).text.isNotEmpty() && !inspector.find<TextView>(R.id.tvInspectorDbscStatus).text.contains("…") }
        inspector.find<View>(R.id.btnRevokeThisSession).performClick()
        // Revoking drops the count by exactly one from the row count taken before.
        waitUntil("session revoked") { app.text(R.id.tvActiveSessionsCount) == "${count - 1}" }
        app.click(R.id.btnTerminateAllSessions)
        // Terminate-all is checked right after the click, with no wait, and leaves a count of 1.
        assertEquals("1", app.text(R.id.tvActiveSessionsCount))
    }

    @Test
    fun j11_passkeysAddRenameDelete() {
        app.unlock()
        app.signIn(AppDriver.uniqueEmail("j11"))
        app.click(R.id.btnAddNewPasskey)
        waitUntil("one passkey") { app.text(R.id.tvPasskeysCountBadge) == "1" }
        val row = app.view<LinearLayout>(R.id.containerPasskeysList).getChildAt(0)
        // The rename dialog is an AlertDialog built in code with no id on its field, so
        // firstEditText finds the field in the window's decor view.
        row.find<View>(R.id.btnRenamePasskey).performClick()
        val dialog = latestDialog() as AlertDialog
        firstEditText(dialog.window!!.decorView)!!.setText("Work phone")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("renamed") { rowTexts(R.id.containerPasskeysList, R.id.tvPasskeyDeviceName) == listOf("Work phone") }
        // The row is looked up again after the rename, because the list has been rebuilt by then.
        app.view<LinearLayout>(R.id.containerPasskeysList).getChildAt(0).find<View>(R.id.btnDeletePasskey).performClick()
        waitUntil("deleted") { app.text(R.id.tvPasskeysCountBadge) == "0" }
    }

    @Test
    fun j12_deviceTrustAttestationAndEnclaveDiagnostics() {
        app.unlock()
        app.signIn(AppDriver.uniqueEmail("j12"))
        val integrity = SecurityAttestationManager.evaluateDeviceIntegrity()
        // The badge shows the integrity score with a percent sign, and the details equal the
        // summary of the same evaluation.
        assertEquals("${integrity.hardwareSecurityScore}%", app.text(R.id.tvDeviceTrustBadge))
        assertEquals(integrity.summary, app.text(R.id.tvDeviceTrustDetails))
        // Robolectric has no Android Keystore, so no attestation chain reaches the server.
        waitUntil("server verdict") { app.text(R.id.tvHardwareAttestationDetails).contains("No attestation certificates") }
        assertTrue(app.text(R.id.tvNetworkGuardDetails).contains("HARDENED_AND_SECURE"))
        app.click(R.id.btnRunFullEnclaveAudit)
        // The audit dialog's score text starts with the same score out of 100.
        assertTrue(latestDialog().find<TextView>(R.id.tvDiagnosticScore).text.startsWith("${integrity.hardwareSecurityScore}/100"))
    }

    @Test
    fun j13_geoFilterPolicyIsSavedAndShownAgain() {
        app.unlock()
        app.signIn(AppDriver.uniqueEmail("j13"))
        app.click(R.id.btnTestGeoAnomalyFilter)
        // The dialog appears after async work, so the test waits for a dialog that holds
        // switchBlockForeign.
        waitUntil("geo-filter dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.switchBlockForeign) != null }
        var dialog = latestDialog()
        // The dialog shows the loopback address as the current network, and blocking of foreign
        // networks starts off.
        assertEquals("127.0.0.1", dialog.find<TextView>(R.id.tvCurrentNetworkType).text.toString())
        assertFalse(dialog.find<SwitchCompat>(R.id.switchBlockForeign).isChecked)
        dialog.find<SwitchCompat>(R.id.switchBlockForeign).isChecked = true
        dialog.find<SwitchCompat>(R.id.switchStepUpNewNetwork).isChecked = false
        dialog.find<View>(R.id.btnSaveGeoFilterPolicy).performClick()
        // The status text is read before saving, and the save counts as done once that text
        // changes.
        val before = dialog.find<TextView>(R.id.tvNetworkTrustStatus).text.toString()
        waitUntil("saved") { dialog.find<TextView>(R.id.tvNetworkTrustStatus).text.toString() != before }
        dialog.dismiss()

        app.click(R.id.btnTestGeoAnomalyFilter)
        // Dialogs are compared by identity, so the dismissed dialog cannot pass for the reopened
        // one.
        waitUntil("dialog again") { ShadowDialog.getLatestDialog() !== dialog }
        dialog = latestDialog()
        // The reopened dialog must show both switches as they were saved.
        assertTrue(dialog.find<SwitchCompat>(R.id.switchBlockForeign).isChecked)
        assertFalse(dialog.find<SwitchCompat>(R.id.switchStepUpNewNetwork).isChecked)
    }
}
