/*
 * Works the running app through the inherited driver, unlocking it before each test, then clicks,
 * selects tabs and reads texts by view id. Several checks go past the screen. requestFill calls
 * the autofill service directly with an assist structure built from a separate activity. The audit
 * export is checked by rehashing the file it wrote. The update and logout jobs depend on the
 * backend started by StandInLauncher and on asynchronous work, which they await with waitUntil,
 * waitForValue or waitForHubSync before asserting.
 */
package ua.com.bralania.id.companion

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.Intent
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ua.com.bralania.id.companion.AppDriver.Companion.encode
import ua.com.bralania.id.companion.AppDriver.Companion.waitForHubSync
import ua.com.bralania.id.companion.AppDriver.Companion.waitUntil
import java.io.File
import java.security.MessageDigest

/** Jobs J3 and J22 to J25: language, autofill, audit trail, updates and the account. */
@RunWith(RobolectricTestRunner::class)
class SecurityJobsTest : JobsTest() {
    @Before
    fun unlock() = app.unlock()

    /**
     * Taps the picker row whose index matches the code in getAvailableLanguages. It then waits for
     * the hub sync so that hub-supplied texts are in place before the caller asserts.
     */
    private fun pickLanguage(code: String) {
        app.click(R.id.btnLangSwitcher)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val index = AppLocaleManager.getAvailableLanguages(app.activity).indexOfFirst { it.code == code }
        dialog.listView.performItemClick(null, index, index.toLong())
        waitForHubSync(app.activity)
    }

    @Test
    fun j3_languageSwitchTranslatesNavigationAndAuthTexts() {
        val menu = app.view<BottomNavigationView>(R.id.bottomNavigation).menu
        // The app starts in Ukrainian, so this holds before any pick.
        assertEquals("Шлюз", menu.findItem(R.id.nav_gateway).title.toString())
        pickLanguage("en")
        assertEquals(listOf("Gateway", "Vault", "2FA Codes", "Security"),
            listOf(R.id.nav_gateway, R.id.nav_vault, R.id.nav_totp, R.id.nav_security).map { menu.findItem(it).title.toString() })
        assertEquals("E-mail", app.view<EditText>(R.id.etAuthEmailInput).hint.toString())
        assertEquals("Sign in", app.text(R.id.btnSubmitAuthLogin))
        // The badge ends with the upper-case region label, EN here and UA for uk, not the language
        // code.
        assertTrue(app.text(R.id.tvLangBadge).endsWith(" EN"))
        assertEquals("en", AppLocaleManager.getLanguage(app.activity))
        // German comes only from the hub: one pick shows it once its texts have arrived.
        pickLanguage("de")
        assertEquals(listOf("Gateway", "Tresor", "2FA-Codes", "Sicherheit"),
            listOf(R.id.nav_gateway, R.id.nav_vault, R.id.nav_totp, R.id.nav_security).map { menu.findItem(it).title.toString() })
        pickLanguage("uk")
        assertEquals("Шлюз", menu.findItem(R.id.nav_gateway).title.toString())
        assertEquals("Пошта", app.view<EditText>(R.id.etAuthEmailInput).hint.toString())
        assertTrue(app.text(R.id.tvLangBadge).endsWith(" UA"))
    }

    /** A login form in a window of its own, as another app shows it to the autofill service. */
    private fun loginForm(): Activity {
        // A separate activity holding a text field hinted Email and a password-typed field; the
        // fill response later carries exactly two values, one for each field.
        val form = Robolectric.buildActivity(Activity::class.java).setup().get()
        form.setContentView(LinearLayout(form).apply {
            addView(EditText(form).apply { hint = "Email" })
            addView(EditText(form).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD })
        })
        // Idling the looper attaches and lays out the views before the structure is captured from
        // the window.
        ShadowLooper.idleMainLooper()
        return form
    }

    private fun requestFill(): FillResponse? {
        var response: FillResponse? = null
        val service = Robolectric.setupService(BralaniaAutofillService::class.java)
        val form = loginForm()
        // The system names the requesting app's activity in the structure.
        val structure = AssistStructure(form, true, 0).apply { activityComponent = form.componentName }
        // The request holds a single fill context wrapping the form's structure, with id 1.
        val request = FillRequest(1, listOf(FillContext(1, structure, android.view.autofill.AutofillId(1))), emptyList(), null, 0, null, null)
        // The response is read as soon as onFillRequest returns. If the service answers later,
        // fails or never answers, the result is null.
        service.onFillRequest(request, CancellationSignal(), FillCallback(object : IFillCallback.Stub() {
            override fun onCancellable(cancellation: ICancellationSignal?) {}
            override fun onSuccess(fillResponse: FillResponse?) { response = fillResponse }
            override fun onFailure(requestId: Int, message: CharSequence?) {}
        }, 1))
        return response
    }

    @Test
    fun j22_autofillSwitchSettingsAndTheServiceFillingALoginForm() {
        app.signIn(AppDriver.uniqueEmail("j22"))
        SecurePasswordVaultService.addVaultItem(app.activity, "Shop", VaultCategory.LOGIN, "buyer@shop.example", "hunter2", "androidapp://ua.com.bralania.id.companion")
        // An entry for another site is not offered to this app's form.
        SecurePasswordVaultService.addVaultItem(app.activity, "Other", VaultCategory.LOGIN, "me@other.example", "s3cret", "https://other.example")
        app.select(R.id.nav_security)
        // While the in-app switch is off, no response comes back even though a matching entry
        // exists.
        assertNull(requestFill())
        app.view<SwitchCompat>(R.id.switchAutofillEnabled).isChecked = true
        assertEquals("Автозаповнення BRALANIA ID увімкнено", app.text(R.id.tvAutofillStatus))
        app.click(R.id.btnOpenSystemAutofillSettings)
        val settings = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, settings.action)
        // The settings intent names this package as a package: URI, which
        // ACTION_REQUEST_SET_AUTOFILL_SERVICE requires.
        assertEquals("package:ua.com.bralania.id.companion", settings.dataString)

        val dataset = requestFill()!!.datasets!!.single()
        assertEquals(listOf("buyer@shop.example", "hunter2"), dataset.fieldValues!!.map { it.textValue.toString() })
        // Every fill also leaves an audit event under ANDROID_AUTOFILL.
        assertTrue(DataAccessAuditLog.getEvents().any { it.accessorName == "ANDROID_AUTOFILL" })
    }

    @Test
    fun j23_auditTrailListsEventsAndExportsASignedReport() {
        app.select(R.id.nav_security)
        val events = DataAccessAuditLog.getPaginatedEvents().items
        val listed = app.view<LinearLayout>(R.id.containerAuditEvents)
        // The screen shows exactly the first page of events, one child view per event.
        assertEquals(events.size, listed.childCount)
        app.click(R.id.btnExportSignedAuditReport)
        // The export finishes asynchronously, so the test polls until the dialog is showing.
        waitUntil("report dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        // The message gives the file path after "Файл:" and a lowercase hex SHA-256. Rehashing the
        // written file must reproduce that digest, so the file cannot change after it is hashed.
        val path = Regex("Файл: (.+)").find(message)!!.groupValues[1]
        val sha = Regex("SHA-256: ([0-9a-f]{64})").find(message)!!.groupValues[1]
        val digest = MessageDigest.getInstance("SHA-256").digest(File(path).readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(sha, digest)
        assertTrue(File(path).readText().contains("\"signature_hash\""))
    }

    @Test
    fun j24_updateCheckDownloadVerifiesAndStartsTheInstaller() {
        // The manifest is signed by a key of the fetched key set, as after a sign-in.
        val fetched = java.util.concurrent.CompletableFuture<Boolean>()
        // The key set is fetched first because the update manifest is checked against a key from
        // it.
        JwksKeyCacheManager.revalidateJwks(app.activity) { ok, _ -> fetched.complete(ok) }
        assertTrue(fetched.get(20, java.util.concurrent.TimeUnit.SECONDS))
        app.select(R.id.nav_security)
        app.click(R.id.btnCheckAppUpdates)
        waitUntil("update modal") { app.isShown(R.id.layoutUpdateModal) }
        // The backend offers version 2.0.5 build 30.
        assertTrue(app.text(R.id.tvUpdateVersionBadge).startsWith("v2.0.5 (30)"))
        assertEquals("Підпис маніфесту перевірено", app.text(R.id.tvUpdateSecurityVerification))
        // verifyManifestSignature rejects the bundled TARGET_RELEASE_INFO, so the verified text
        // above cannot come from that constant.
        assertFalse(SecureUpdateManager.verifyManifestSignature(app.activity, SecureUpdateManager.TARGET_RELEASE_INFO))
        assertTrue(app.view<View>(R.id.btnApplyUpdate).isEnabled)
        app.click(R.id.btnApplyUpdate)
        // Install starts only after the download and its checks finish, so waitForValue polls for
        // the started activity; by then the progress bar reads 100.
        val install = AppDriver.waitForValue { shadowOf(app.activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed to the installer as a content URI from the app's FileProvider, not as
        // a file path.
        assertEquals("ua.com.bralania.id.companion.fileprovider", install.data!!.authority)
        assertEquals(100, app.view<ProgressBar>(R.id.progressUpdateDownload).progress)
        app.click(R.id.btnCancelUpdate)
        assertFalse(app.isShown(R.id.layoutUpdateModal))
    }

    @Test
    fun j25_accountCardAndLogoutStopsThePushListener() {
        app.select(R.id.nav_security)
        // The account card stays hidden until someone signs in.
        assertFalse(app.isShown(R.id.cardAccountManagement))
        val email = AppDriver.uniqueEmail("j25")
        app.select(R.id.nav_gateway)
        app.signIn(email)
        app.select(R.id.nav_security)
        assertTrue(app.isShown(R.id.cardAccountManagement))
        assertTrue(app.text(R.id.tvAccountManagementDetails).contains(email))
        app.click(R.id.btnLogoutAccount)
        assertFalse(app.isShown(R.id.cardAccountManagement))
        assertTrue(app.isShown(R.id.cardUnauthorizedGateway))
        // After logout a new challenge is pushed for the same address. After 1.5 seconds the modal
        // must still be hidden, which shows the listener is no longer delivering.
        StandInLauncher.actor("/standin/sso-challenge?email=${encode(email)}")
        Thread.sleep(1500)
        ShadowLooper.idleMainLooper()
        assertFalse(app.isShown(R.id.layoutAuthRequestModal))
        assertNotNull(app.text(R.id.tvSubtitle))
    }
}
