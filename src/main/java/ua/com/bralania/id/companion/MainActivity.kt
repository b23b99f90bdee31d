/*
 * Runs the companion UI in one activity. onCreate joins the controls of activity_main to the
 * attestation, vault, backup, update, audit and break-glass services. It then shows the selected
 * bottom-navigation section and starts the push, LAN and sync work when a stored user is
 * authorized. Sections and modals are views in one layout that are switched by visibility. Lock
 * flags, the pending sign-in challenge and its countdown live in fields. One main-thread Handler
 * drives the per-second timers and is cleared in onDestroy. The top-level functions after the
 * class hold listener logic that works on Ref holders shared with the dialogs.
 */
package ua.com.bralania.id.companion

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricPrompt
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlin.jvm.internal.Ref
import okhttp3.Request
import org.json.JSONArray
import ua.com.bralania.id.companion.databinding.DialogAddVaultEntryBinding
import ua.com.bralania.id.companion.databinding.DialogBreakGlassCodesBinding
import ua.com.bralania.id.companion.databinding.DialogBreakGlassTicketBinding
import ua.com.bralania.id.companion.databinding.DialogEnclaveDiagnosticsBinding
import ua.com.bralania.id.companion.databinding.DialogGeofilterSettingsBinding
import ua.com.bralania.id.companion.databinding.DialogPasswordGeneratorBinding
import ua.com.bralania.id.companion.databinding.DialogSessionInspectorBinding
import ua.com.bralania.id.companion.databinding.ItemActiveSessionBinding
import ua.com.bralania.id.companion.databinding.ItemPasskeyCredentialBinding
import ua.com.bralania.id.companion.databinding.ItemTotpAccountBinding
import ua.com.bralania.id.companion.databinding.ItemTrustServiceBinding
import ua.com.bralania.id.companion.databinding.ItemVaultEntryBinding

/** Status of a break-glass ticket, as the workstation reports it after consuming the ticket. */
private const val BREAK_GLASS_TICKET_STATUS_URL = "https://trust.nordvault.example/api/verification/ecosystem/companion/break-glass/ticket/"

/**
 * The app's start: shows activity_main and joins each of its controls to the services that do
 * the work. Service callbacks that arrive on worker threads update views through runOnUiThread.
 */
class MainActivity : AppCompatActivity() {

    /**
     * A single main-looper Handler runs the auth-request countdown, the TOTP refresher and the
     * break-glass timer. Because all three share it, onDestroy can remove every pending callback
     * with one call.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Lazy, but it is created during onCreate anyway, because setUpGateway assigns its low-light
     * callback. The same instance is started by openQrScanner and released by closeQrScanner and
     * onDestroy.
     */
    private val qrScanner by lazy { QrCameraScannerHelper(this) }

    /**
     * These lookups are lazy, so findViewById first runs after setContentView. Reading one of them
     * earlier would hit the non-null assertion in view and throw.
     */
    private val bottomNavigation by lazy { view<BottomNavigationView>(R.id.bottomNavigation) }
    private val lockScreen by lazy { view<View>(R.id.layoutMasterLockScreen) }
    private val pinSetupModal by lazy { view<View>(R.id.layoutMasterPinSetupModal) }
    private val authModal by lazy { view<View>(R.id.layoutAccountAuthModal) }
    private val qrScanModal by lazy { view<View>(R.id.layoutQrScanModal) }
    private val authRequestModal by lazy { view<View>(R.id.layoutAuthRequestModal) }
    private val updateModal by lazy { view<View>(R.id.layoutUpdateModal) }

    /** Unlocked by the duress PIN: the vault shows decoy items only. */
    private var decoyMode = false
    /**
     * Set only from the biometric PRF unlock result and cleared by lockApp. The master-PIN unlock
     * does not touch it. It gates the vault and TOTP content and whether the TOTP refresher is
     * posted.
     */
    private var vaultUnlocked = false
    /**
     * Read by saveFromPinSetup to choose whether the new PIN is stored as the duress PIN or as the
     * master PIN.
     */
    private var settingDuressPin = false
    /**
     * The sign-in request currently shown in authRequestModal. closeAuthRequest sets it back to
     * null, after which the approve and reject buttons return without doing anything.
     */
    private var pendingChallenge: SecurityAttestationManager.SsoLoginChallenge? = null
    /**
     * The label of the number button the user tapped. It is compared with the challenge's
     * matchCode on approval and reset to null for each new request.
     */
    private var chosenMatchCode: String? = null
    /**
     * Set to 60 for each request and decreased once a second. At 0 the request modal closes
     * unanswered.
     */
    private var authRequestSecondsLeft = 0
    /**
     * Kept by showUpdate so that applyUpdate knows which APK URL, version and hash to use.
     */
    private var pendingUpdate: SecureUpdateManager.UpdateInfo? = null
    /**
     * Holds the bindings of the open break-glass dialog, so beacon status that arrives later can
     * reach its subtitle. It is null while no such dialog is open.
     */
    private var breakGlassDialog: DialogBreakGlassTicketBinding? = null

    /**
     * Each run takes one second off and redraws the timer. The runnable posts itself again only
     * while the count is above 0, so the chain ends by itself: 60 ticks after showAuthRequest, the
     * modal closes.
     */
    private val authRequestCountdown = object : Runnable {
        override fun run() {
            authRequestSecondsLeft--
            view<TextView>(R.id.tvAuthTimerCount).text = "$authRequestSecondsLeft"
            if (authRequestSecondsLeft <= 0) closeAuthRequest() else uiHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * Redraws the codes and their remaining seconds every second. showSection removes it on each
     * switch and posts it again only for the TOTP section with the vault unlocked.
     */
    private val totpRefresher = object : Runnable {
        override fun run() {
            renderTotpAccounts()
            uiHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * The locale and the vault are initialised before the layout is set. All setUp calls attach
     * their listeners before the first render. Authorized services start only when a stored
     * session exists. A deep link that opened the activity is handled last, once the views and
     * listeners are in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLocaleManager.init(this)
        SecurePasswordVaultService.initVault(this)
        setContentView(R.layout.activity_main)

        // Returning true tells the navigation view to keep the tapped item selected.
        bottomNavigation.setOnItemSelectedListener { item ->
            showSection(item.itemId)
            true
        }
        view<View>(R.id.btnThemeToggle).setOnClickListener {
            // Switches between forced night and forced day. From any other mode, including
            // follow-system, the first tap picks night, because the current mode is not
            // MODE_NIGHT_YES.
            val night = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
            AppCompatDelegate.setDefaultNightMode(if (night) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES)
        }
        view<View>(R.id.btnLangSwitcher).setOnClickListener { showLanguagePicker() }

        setUpLockScreen()
        setUpGateway()
        setUpVault()
        setUpTotp()
        setUpSecurity()

        // Shows the section the navigation view starts on. This also renders its content and may
        // start the TOTP refresher.
        showSection(bottomNavigation.selectedItemId)
        renderGateway()
        applyLanguage()
        if (SecurityAttestationManager.isUserAuthorized(this)) startAuthorizedServices()
        handleDeepLink(intent)
    }

    /**
     * A new Intent delivered to this running activity goes through the same deep-link handling as
     * the one that launched it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    /**
     * Timers are removed first, so no posted runnable touches views during teardown. Then the push
     * and LAN listeners and the camera scanner are stopped before super.
     */
    override fun onDestroy() {
        uiHandler.removeCallbacksAndMessages(null)
        CompanionPushChannelManager.stopListening()
        LocalLanP2PHandshakeManager.stop()
        qrScanner.release()
        super.onDestroy()
    }

    /**
     * Asserts non-null, so an id that is missing from the current layout throws instead of
     * returning null.
     */
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    /** Runs a worker thread's result on the UI thread, unless the activity is gone by then. */
    private fun ui(block: () -> Unit) = runOnUiThread { if (!isDestroyed) block() }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns trimmed text, so PINs, e-mails and tokens are compared without leading or trailing
     * spaces.
     */
    private fun textOf(id: Int): String = view<EditText>(id).text.toString().trim()

    // ── Header, sections, background parts ──

    private fun showSection(itemId: Int) {
        // Each section view is visible only when its id matches, so at most one of the four shows.
        // An unknown id hides all of them.
        view<View>(R.id.viewGateway).visibility = if (itemId == R.id.nav_gateway) View.VISIBLE else View.GONE
        view<View>(R.id.viewVault).visibility = if (itemId == R.id.nav_vault) View.VISIBLE else View.GONE
        view<View>(R.id.viewTotp).visibility = if (itemId == R.id.nav_totp) View.VISIBLE else View.GONE
        view<View>(R.id.viewSecurity).visibility = if (itemId == R.id.nav_security) View.VISIBLE else View.GONE
        // Removed before every switch, so repeated taps on the TOTP tab never leave two refresher
        // chains running.
        uiHandler.removeCallbacks(totpRefresher)
        when (itemId) {
            R.id.nav_vault -> renderVault()
            R.id.nav_totp -> {
                renderTotp()
                // The first repost waits one second, because renderTotp has just drawn the codes
                // for now.
                if (vaultUnlocked) uiHandler.postDelayed(totpRefresher, 1000L)
            }
            R.id.nav_security -> renderSecurity()
        }
    }

    /**
     * Reads the stored profile on every call. It is called after login, logout and each language
     * pass.
     */
    private fun renderHeader() {
        val profile = SecurityAttestationManager.getUserProfile(this)
        view<TextView>(R.id.tvUserName).text = profile.fullName
        view<TextView>(R.id.tvSubtitle).text = profile.email
    }

    /**
     * Called from onCreate for an already authorized user and again from onGatewayResult after
     * each successful login.
     */
    private fun startAuthorizedServices() {
        // Push challenges open the full approval modal. The isDestroyed check drops challenges
        // that arrive after the activity is gone.
        CompanionPushChannelManager.startListening(this) { challenge -> if (!isDestroyed) showAuthRequest(challenge) }
        // LAN challenges only fill and show the pending-request card. That card is answered with
        // btnApproveAuthSession and btnRejectAuthSession, not with the match-code modal.
        LocalLanP2PHandshakeManager.start(this) { challenge ->
            if (isDestroyed) return@start
            view<View>(R.id.cardPendingAuthRequest).visibility = View.VISIBLE
            view<TextView>(R.id.tvAuthRequesterDetails).text =
                AppLocaleManager.tKey("companion.kt.MainActivity.k3fcfd0", "Робоча станція {v0} у локальній мережі • {v1}", "v0" to challenge.clientIp, "v1" to challenge.nonce)
        }
        // Queued audit events are flushed, the key set is revalidated, and the language is synced.
        // When the sync finishes, the tree is translated again.
        DataAccessAuditLog.syncOfflineQueue(this)
        JwksKeyCacheManager.revalidateJwks(this)
        AppLocaleManager.syncFromHubAsync(this) { if (!isDestroyed) applyLanguage() }
        // A challenge still pending on the server is shown straight away. A null reply means there
        // is none, and nothing changes.
        SecurityAttestationManager.fetchPendingSsoChallenge(this) { challenge ->
            if (challenge != null) ui { showAuthRequest(challenge) }
        }
    }

    private fun handleDeepLink(intent: Intent?) {
        // Only intents that carry a data URI count. The full URI string is handled exactly like a
        // scanned QR code.
        val link = intent?.data?.toString() ?: return
        handleScannedQr(link)
    }

    // ── Language ──

    private fun showLanguagePicker() {
        // The list read here is the same one indexed by the tapped position below, so the label
        // and the code stay aligned.
        val languages = AppLocaleManager.getAvailableLanguages(this)
        AlertDialog.Builder(this)
            .setTitle(R.string.lang_switcher_title)
            .setItems(languages.map { "${it.flag} ${it.nameNative}" }.toTypedArray()) { _, which ->
                // Asked before setLanguage, whose own sync for a language not held yet has no callback
                // and would drop this one: the picked texts show once they arrive from the hub.
                AppLocaleManager.syncFromHubAsync(this) { if (!isDestroyed) applyLanguage() }
                AppLocaleManager.setLanguage(this, languages[which].code)
                // Applies whatever texts are already held at once. The sync callback above redraws
                // again when the hub answers.
                applyLanguage()
            }
            .show()
    }

    /** A pass translates each view from the first source text it showed, so the live header is set again after it. */
    private fun applyLanguage() {
        AppLocaleManager.applyLocalizationToTree(this, view<View>(R.id.rootLayout), bottomNavigation)
        view<TextView>(R.id.tvLangBadge).text = AppLocaleManager.getLanguageBadgeCode(this)
        renderHeader()
    }

    // ── Master PIN lock, PIN setup and duress PIN ──

    private fun setUpLockScreen() {
        // The lock screen is shown on every create, so each new activity instance starts behind
        // the PIN prompt.
        lockScreen.visibility = View.VISIBLE
        view<View>(R.id.btnUnlockMaster).setOnClickListener {
            val pin = textOf(R.id.etMasterPinInput)
            val error = view<TextView>(R.id.tvMasterPinError)
            // The master PIN is tried first. A PIN that matched both would therefore open the real
            // view, not the decoy one.
            when {
                SecurityAttestationManager.verifyMasterPin(this, pin) -> unlockApp(decoy = false)
                SecurityAttestationManager.verifyDuressPin(this, pin) -> unlockApp(decoy = true)
                else -> {
                    error.text = AppLocaleManager.tKey("companion.kt.MainActivity.k501843", "Невірний Master-PIN")
                    error.visibility = View.VISIBLE
                }
            }
            // The field is cleared whatever the outcome, so neither a right nor a wrong PIN stays
            // typed.
            view<EditText>(R.id.etMasterPinInput).text.clear()
        }
        view<View>(R.id.btnQuickLock).setOnClickListener { lockApp() }
        view<View>(R.id.btnOpenPinSetupFromLock).setOnClickListener { openPinSetup(duress = false) }
        view<View>(R.id.btnChangeMasterPin).setOnClickListener { openPinSetup(duress = false) }
        view<View>(R.id.btnConfigureDuressPin).setOnClickListener { openPinSetup(duress = true) }
        view<View>(R.id.btnCancelMasterPinSetup).setOnClickListener { pinSetupModal.visibility = View.GONE }
        view<View>(R.id.btnSaveMasterPin).setOnClickListener { saveFromPinSetup() }
        // Each toggle is saved straight away, and the status text is redrawn from the stored
        // value.
        view<SwitchCompat>(R.id.switchDuressEnabled).setOnCheckedChangeListener { _, checked ->
            SecurityAttestationManager.setDuressEnabled(this, checked)
            renderDuressStatus()
        }
    }

    /** btnQuickLock, and a tripped canary: the vault's memory is cleared and only a new unlock reloads it. */
    fun lockApp() {
        // Wipes the vault's in-memory cache and scrubs the clipboard before the flags are cleared
        // and the lock screen returns.
        SecurePasswordVaultService.zeroizeMemoryCache()
        ClipboardAutoScrubber.scrubNow(this)
        vaultUnlocked = false
        // decoyMode is reset, so the next PIN entry chooses afresh between the real view and the
        // decoy view.
        decoyMode = false
        lockScreen.visibility = View.VISIBLE
        // Redraws the current section, so vault or TOTP content gives way to its locked card.
        showSection(bottomNavigation.selectedItemId)
    }

    /**
     * Only sets decoyMode and hides the lock screen. vaultUnlocked stays as it was, so vault and
     * TOTP content still wait for the biometric PRF unlock.
     */
    private fun unlockApp(decoy: Boolean) {
        decoyMode = decoy
        view<View>(R.id.tvMasterPinError).visibility = View.GONE
        lockScreen.visibility = View.GONE
        showSection(bottomNavigation.selectedItemId)
    }

    /**
     * The same modal serves both kinds of PIN. settingDuressPin records which one Save writes, and
     * the title follows it.
     */
    private fun openPinSetup(duress: Boolean) {
        settingDuressPin = duress
        view<TextView>(R.id.tvPinSetupTitle).text = if (duress) AppLocaleManager.tKey("companion.kt.MainActivity.k320967", "Примусовий (duress) PIN") else AppLocaleManager.tKey("companion.kt.MainActivity.k9c5c64", "Зміна Master-PIN")
        view<TextView>(R.id.tvPinSetupSubtitle).text = AppLocaleManager.tKey("companion.kt.MainActivity.k4435da", "Введіть поточний Master-PIN і новий PIN двічі (4–8 цифр)")
        // All three fields are emptied, so entries from an earlier attempt are not reused.
        listOf(R.id.etCurrentMasterPin, R.id.etNewMasterPin, R.id.etConfirmMasterPin).forEach { view<EditText>(it).text.clear() }
        pinSetupModal.visibility = View.VISIBLE
    }

    /**
     * The steps run in order. The current master PIN must verify, then the two new entries must
     * match, then the store call reports whether it accepted the PIN. Each failure replaces the
     * subtitle with its message and leaves the modal open. Only an accepted PIN closes it and
     * shows the toast.
     */
    private fun saveFromPinSetup() {
        val status = view<TextView>(R.id.tvPinSetupSubtitle)
        val newPin = textOf(R.id.etNewMasterPin)
        // The first two branches return from the whole function, so only the duress and master
        // store calls produce the Boolean.
        val saved = when {
            !SecurityAttestationManager.verifyMasterPin(this, textOf(R.id.etCurrentMasterPin)) -> {
                status.text = AppLocaleManager.tKey("companion.kt.MainActivity.k47417f", "Поточний Master-PIN невірний")
                return
            }
            newPin != textOf(R.id.etConfirmMasterPin) -> {
                status.text = AppLocaleManager.tKey("companion.kt.MainActivity.kf811df", "Нові PIN-коди не збігаються")
                return
            }
            settingDuressPin -> SecurityAttestationManager.setDuressPin(this, newPin)
            else -> SecurityAttestationManager.saveMasterPin(this, newPin)
        }
        if (!saved) {
            status.text = AppLocaleManager.tKey("companion.kt.MainActivity.k952b23", "PIN має містити від 4 до 8 символів")
            return
        }
        pinSetupModal.visibility = View.GONE
        // The duress status line is refreshed after either kind of PIN is saved.
        renderDuressStatus()
        toast(AppLocaleManager.tKey("companion.kt.MainActivity.k2bdc1f", "PIN збережено"))
    }

    private fun renderDuressStatus() {
        view<TextView>(R.id.tvDuressStatus).text =
            if (SecurityAttestationManager.isDuressEnabled(this)) AppLocaleManager.tKey("companion.kt.MainActivity.kc95550", "Duress-захист увімкнено") else AppLocaleManager.tKey("companion.kt.MainActivity.k75fdad", "Duress-захист вимкнено")
    }

    // ── Gateway ──

    private fun setUpGateway() {
        view<View>(R.id.btnAuthorizeAccount).setOnClickListener { authModal.visibility = View.VISIBLE }
        view<View>(R.id.btnCancelAuthModal).setOnClickListener { authModal.visibility = View.GONE }
        view<View>(R.id.btnSendOtpCode).setOnClickListener {
            // On success the service's message shows as a toast. On failure it is set as the error
            // on the e-mail field.
            SecurityAttestationManager.requestEmailOtp(textOf(R.id.etAuthEmailInput)) { ok, message ->
                ui {
                    if (ok) toast(message) else view<EditText>(R.id.etAuthEmailInput).error = message
                }
            }
        }
        view<View>(R.id.btnSubmitAuthLogin).setOnClickListener {
            // EMAIL_OTP names the proof that comes with the e-mail and code. The result goes to
            // onGatewayResult, with the OTP field as the place for errors.
            SecurityAttestationManager.verifyAuthAndActivateGateway(
                this, textOf(R.id.etAuthEmailInput), textOf(R.id.etAuthOtpInput), "EMAIL_OTP"
            ) { ok, message -> ui { onGatewayResult(ok, message, R.id.etAuthOtpInput) } }
        }
        view<View>(R.id.btnPasskeyAuth).setOnClickListener {
            val email = textOf(R.id.etAuthEmailInput)
            // Only checks that the text contains an @. Without one, the login modal is shown with
            // an error and no prompt starts.
            if (!email.contains("@")) {
                authModal.visibility = View.VISIBLE
                view<EditText>(R.id.etAuthEmailInput).error = AppLocaleManager.tKey("companion.kt.MainActivity.kb97fe5", "Вкажіть E-mail облікового запису для входу з Passkey")
                return@setOnClickListener
            }
            val title = SecurityAttestationManager.getDeviceDisplayName()
            // The device display name and the e-mail go to the passkey callback, and they come
            // back into completePasskeyLogin.
            showBiometricPrompt(AppLocaleManager.tKey("companion.kt.MainActivity.k6fd5b8", "Вхід з Passkey"), PasskeyAuthenticationCallback(this, title, email))
        }
        view<View>(R.id.btnScanQrAuth).setOnClickListener { openQrScanner() }
        view<View>(R.id.btnHeaderScanQr).setOnClickListener { openQrScanner() }
        view<View>(R.id.btnCloseQrScanModal).setOnClickListener { closeQrScanner() }
        view<View>(R.id.btnCameraTorchToggle).setOnClickListener { qrScanner.toggleTorch() }
        // A typed token takes the same path as a camera scan. Blank text is ignored there.
        view<View>(R.id.btnSimulateQrScan).setOnClickListener { handleScannedQr(textOf(R.id.etManualQrToken)) }
        // The hint stays visible only while the scanner reports a dark frame.
        qrScanner.onLowLightDetected = { dark ->
            view<View>(R.id.tvLowLightHint).visibility = if (dark) View.VISIBLE else View.GONE
        }

        // Each of the three buttons stores its own label as the choice and marks itself as the
        // only selected one among the three.
        listOf(R.id.btnMatchChoice1, R.id.btnMatchChoice2, R.id.btnMatchChoice3).forEach { id ->
            view<Button>(id).setOnClickListener { button ->
                chosenMatchCode = (button as Button).text.toString()
                listOf(R.id.btnMatchChoice1, R.id.btnMatchChoice2, R.id.btnMatchChoice3).forEach { view<View>(it).isSelected = it == id }
            }
        }
        view<View>(R.id.btnConfirmPushAuth).setOnClickListener { approvePendingChallenge() }
        view<View>(R.id.btnRejectPushAuth).setOnClickListener {
            val challenge = pendingChallenge ?: return@setOnClickListener
            // A rejection is sent with an empty signature and no step-up. The modal closes at
            // once, without waiting for the reply. The reply's message, if any, shows later as a
            // toast.
            SecurityAttestationManager.respondToSsoChallenge(this, challenge.challengeId, "REJECT", "", false) { _, message ->
                ui { message?.let { toast(it) } }
            }
            closeAuthRequest()
        }

        view<View>(R.id.btnApproveAuthSession).setOnClickListener {
            // The card is hidden and the confirmation toast shown from the manager's callback.
            LocalLanP2PHandshakeManager.approveActiveLocalChallenge(this) {
                view<View>(R.id.cardPendingAuthRequest).visibility = View.GONE
                toast(AppLocaleManager.tKey("companion.kt.MainActivity.k96e905", "Вхід робочої станції підтверджено"))
            }
        }
        view<View>(R.id.btnRejectAuthSession).setOnClickListener {
            // Rejecting a LAN request only hides the card. Nothing is sent from here.
            view<View>(R.id.cardPendingAuthRequest).visibility = View.GONE
        }

        view<View>(R.id.btnTerminateAllSessions).setOnClickListener {
            // The session list is redrawn from local state right after the call.
            SecurityAttestationManager.terminateAllSessions(this)
            renderSessions(SecurityAttestationManager.getActiveSessions(this))
        }
        view<View>(R.id.btnAddNewPasskey).setOnClickListener {
            SecurityAttestationManager.registerPasskey(this, SecurityAttestationManager.getDeviceDisplayName()) { _, message ->
                ui { toast(message); loadPasskeys() }
            }
        }
        view<View>(R.id.btnRunFullEnclaveAudit).setOnClickListener { showEnclaveDiagnostics() }
        view<View>(R.id.btnTestGeoAnomalyFilter).setOnClickListener { showGeoFilterSettings() }
    }

    /**
     * Shared by the OTP, passkey and QR-binding paths. On failure the message goes on the given
     * field and the login modal stays or reopens. On success the modal closes, the header and
     * gateway are redrawn, and the authorized services start.
     */
    private fun onGatewayResult(ok: Boolean, message: String, errorFieldId: Int) {
        if (!ok) {
            view<EditText>(errorFieldId).error = message
            authModal.visibility = View.VISIBLE
            return
        }
        authModal.visibility = View.GONE
        toast(message)
        renderHeader()
        renderGateway()
        startAuthorizedServices()
    }

    /** Called by PasskeyAuthenticationCallback once the fingerprint matched. */
    fun completePasskeyLogin(userTitle: String, email: String) {
        val hardwareId = SecurityAttestationManager.getHardwareFingerprint()
        val signature = DocumentSignerService.signDocument(
            "PASSKEY-LOGIN-$hardwareId", "$email:$hardwareId".toByteArray(Charsets.UTF_8), userTitle, email
        ).signatureHash
        // The OTP is empty for the PASSKEY method. Errors are shown on the e-mail field.
        SecurityAttestationManager.verifyAuthAndActivateGateway(
            this, email, "", "PASSKEY", "ECDSA_P256_TEE_$hardwareId", signature
        ) { ok, message -> ui { onGatewayResult(ok, message, R.id.etAuthEmailInput) } }
    }

    private fun showBiometricPrompt(title: String, callback: BiometricPrompt.AuthenticationCallback) {
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setNegativeButtonText(AppLocaleManager.tKey("companion.kt.MainActivity.k8b4c20", "Скасувати"))
            .build()
        // With the main executor, the callback runs on the UI thread.
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), callback).authenticate(info)
    }

    /**
     * Trust services are drawn in either state. When signed out, the session and passkey lists are
     * emptied, so no earlier account's rows remain.
     */
    private fun renderGateway() {
        val authorized = SecurityAttestationManager.isUserAuthorized(this)
        view<View>(R.id.cardUnauthorizedGateway).visibility = if (authorized) View.GONE else View.VISIBLE
        view<View>(R.id.cardAuthorizedGateway).visibility = if (authorized) View.VISIBLE else View.GONE
        renderTrustServices()
        if (!authorized) {
            renderSessions(emptyList())
            renderPasskeys(emptyList())
            return
        }
        val profile = SecurityAttestationManager.getUserProfile(this)
        view<TextView>(R.id.tvAuthorizedGatewayTitle).text = AppLocaleManager.tKey("companion.kt.MainActivity.k90ac44", "Шлюз активний: {v0}", "v0" to profile.fullName)
        view<TextView>(R.id.tvPairedPcName).text = SecurityAttestationManager.getPairedWorkstation(this)
        view<TextView>(R.id.tvHardwareIdShort).text = SecurityAttestationManager.getHardwareFingerprint()
        view<TextView>(R.id.tvDeviceHardwareModel).text = SecurityAttestationManager.getDeviceHardwareModel()
        renderDeviceTrust()
        // Stored sessions show straight away, and the backend list replaces them when it arrives.
        renderSessions(SecurityAttestationManager.getActiveSessions(this))
        SecurityAttestationManager.syncSessionsWithBackend(this) { sessions -> ui { renderSessions(sessions) } }
        loadPasskeys()
    }

    // QR scanner and the typed token

    private fun openQrScanner() {
        qrScanModal.visibility = View.VISIBLE
        view<TextView>(R.id.tvCameraScanStatus).text = AppLocaleManager.tKey("companion.kt.MainActivity.k347200", "Наведіть камеру на QR-код")
        // Every decoded text is passed to handleScannedQr. Camera errors replace the status line.
        qrScanner.startCamera(view<PreviewView>(R.id.cameraPreviewView), { text -> handleScannedQr(text) }) { error ->
            view<TextView>(R.id.tvCameraScanStatus).text = error
        }
    }

    private fun closeQrScanner() {
        qrScanner.release()
        qrScanModal.visibility = View.GONE
    }

    /** A scanned or typed QR text, or a deep link: a sign-in request or a workstation binding. */
    fun handleScannedQr(text: String) {
        if (text.isBlank()) return
        val status = view<TextView>(R.id.tvCameraScanStatus)
        // A null parse means the text is not a sign-in request, so it is tried as a workstation
        // binding instead.
        val challenge = SecurityAttestationManager.parseSsoUriOrToken(text)
        if (challenge == null) {
            // The status line shows the binding result either way. Only success closes the scanner
            // and runs the login-success path.
            SecurityAttestationManager.bindGatewayViaQr(this, text) { ok, message ->
                ui {
                    status.text = message
                    if (ok) {
                        closeQrScanner()
                        onGatewayResult(true, message, R.id.etAuthEmailInput)
                    }
                }
            }
            return
        }
        // The camera is stopped before the approval modal is shown.
        closeQrScanner()
        // Ids starting with "sess_" name a QR session whose details must be fetched. Other
        // challenges already carry everything the modal shows.
        if (!challenge.challengeId.startsWith("sess_")) {
            showAuthRequest(challenge)
            return
        }
        // The whole scanned text is sent, not only the id. A null reply shows the
        // not-found-or-expired toast.
        SecurityAttestationManager.fetchQrSessionInfo(text) { info ->
            ui { if (info != null) showAuthRequest(info) else toast(AppLocaleManager.tKey("companion.kt.MainActivity.k014f17", "Сесію QR-входу не знайдено або її строк минув")) }
        }
    }

    // Approving or rejecting a sign-in request

    private fun showAuthRequest(challenge: SecurityAttestationManager.SsoLoginChallenge) {
        // Replacing the pending challenge and clearing the choice drops any half-answered earlier
        // request.
        pendingChallenge = challenge
        chosenMatchCode = null
        view<TextView>(R.id.tvPushRequestService).text = challenge.serviceName
        view<TextView>(R.id.tvPushRequestClient).text = "${challenge.clientApp} • ${challenge.clientIp}"
        view<TextView>(R.id.tvPushRequestLocation).text = challenge.geoLocation
        view<TextView>(R.id.tvPushRequestNonce).text = challenge.nonce
        view<TextView>(R.id.tvPushGeoFilterBanner).text = challenge.geoWarning
        // Up to three options are shown, one per button. Further options are not shown, and
        // buttons without an option are hidden. Example: with two options, buttons 1 and 2 show
        // them and button 3 is hidden. With none, the whole container is hidden.
        val options = challenge.matchOptions.orEmpty()
        view<View>(R.id.layoutPushMatchCodeContainer).visibility = if (options.isEmpty()) View.GONE else View.VISIBLE
        listOf(R.id.btnMatchChoice1, R.id.btnMatchChoice2, R.id.btnMatchChoice3).forEachIndexed { i, id ->
            val button = view<Button>(id)
            button.text = options.getOrNull(i).orEmpty()
            button.isSelected = false
            button.visibility = if (i < options.size) View.VISIBLE else View.GONE
        }
        val stepUp = view<EditText>(R.id.etStepUpGeoPin)
        stepUp.text.clear()
        // The step-up PIN field starts empty and appears only for geo-anomaly requests.
        stepUp.visibility = if (challenge.isGeoAnomaly()) View.VISIBLE else View.GONE
        authRequestModal.visibility = View.VISIBLE
        // The countdown restarts at 60. Any earlier chain is removed first, so two never count
        // down together.
        authRequestSecondsLeft = 60
        view<TextView>(R.id.tvAuthTimerCount).text = "$authRequestSecondsLeft"
        uiHandler.removeCallbacks(authRequestCountdown)
        uiHandler.postDelayed(authRequestCountdown, 1000L)
    }

    /**
     * Removing the countdown here keeps an old chain from closing a later request.
     */
    private fun closeAuthRequest() {
        uiHandler.removeCallbacks(authRequestCountdown)
        authRequestModal.visibility = View.GONE
        pendingChallenge = null
    }

    private fun approvePendingChallenge() {
        val challenge = pendingChallenge ?: return
        // Number matching applies only when options were sent. The tapped label must then equal
        // matchCode. Example: options 17, 42 and 85 with matchCode 42. Tapping 17 or tapping
        // nothing shows the hint and keeps the modal open.
        if (!challenge.matchOptions.isNullOrEmpty() && chosenMatchCode != challenge.matchCode) {
            toast(AppLocaleManager.tKey("companion.kt.MainActivity.k8c38ee", "Оберіть число, яке показано на екрані входу"))
            return
        }
        // For an ordinary request this is false and the next check passes. For a geo anomaly, the
        // step-up field must hold the master PIN, and that result is also sent to the server.
        val stepUpVerified = challenge.isGeoAnomaly() &&
            SecurityAttestationManager.verifyMasterPin(this, textOf(R.id.etStepUpGeoPin))
        if (challenge.isGeoAnomaly() && !stepUpVerified) {
            view<EditText>(R.id.etStepUpGeoPin).error = AppLocaleManager.tKey("companion.kt.MainActivity.k501843", "Невірний Master-PIN")
            return
        }
        val profile = SecurityAttestationManager.getUserProfile(this)
        // Signs "challengeId:nonce", for example "abc:n1", so the approval is tied to this
        // request's nonce.
        val signature = DocumentSignerService.signDocument(
            challenge.challengeId, "${challenge.challengeId}:${challenge.nonce}".toByteArray(Charsets.UTF_8), profile.fullName, profile.email
        ).signatureHash
        // Closed before the network call, so the countdown cannot expire the request while the
        // reply is pending.
        closeAuthRequest()
        SecurityAttestationManager.respondToSsoChallengeWithRedirect(
            this, challenge.challengeId, "APPROVE", signature, stepUpVerified, challenge.matchCode
        ) { ok, message, redirectUri, ssoToken, state ->
            ui {
                toast(message)
                // Only a successful reply with a redirect opens a view intent. The token and state
                // are added as query parameters when they are not blank.
                if (ok && !redirectUri.isNullOrBlank()) {
                    val uri = Uri.parse(redirectUri).buildUpon()
                    if (!ssoToken.isNullOrBlank()) uri.appendQueryParameter("sso_token", ssoToken)
                    if (!state.isNullOrBlank()) uri.appendQueryParameter("state", state)
                    startActivity(Intent(Intent.ACTION_VIEW, uri.build()))
                }
            }
        }
    }

    // Trust services

    private fun renderTrustServices() {
        // Rows are rebuilt from scratch on each call, and the badge shows the number of services.
        val container = view<LinearLayout>(R.id.containerTrustServices)
        container.removeAllViews()
        val services = SecurityAttestationManager.getTrustServices()
        for (service in services) {
            val row = ItemTrustServiceBinding.inflate(layoutInflater, container, true)
            row.tvServiceName.text = service.name
            row.tvServiceRole.text = service.role
            row.tvServiceStatus.text = service.status
            row.tvServiceAuthMethod.text = service.authMethod
            row.ivServiceIcon.setImageResource(R.drawable.ic_shield_check)
        }
        view<TextView>(R.id.tvTrustServicesCount).text = "${services.size}"
    }

    // Active sessions and the session inspector

    private fun renderSessions(sessions: List<SecurityAttestationManager.ActiveSession>) {
        val container = view<LinearLayout>(R.id.containerActiveSessions)
        container.removeAllViews()
        for (session in sessions) {
            val row = ItemActiveSessionBinding.inflate(layoutInflater, container, true)
            // The current session has no terminate button on its row. The inspector reached by
            // tapping the row still offers revoke.
            row.tvSessionIcon.text = if (session.isCurrent) "📱" else "💻"
            row.tvSessionDevice.text = session.deviceName
            row.tvSessionDetails.text = "${session.clientApp} • ${session.ipLocation} • ${session.loginTime} • ${session.validityText}"
            row.btnTerminateSingleSession.visibility = if (session.isCurrent) View.GONE else View.VISIBLE
            row.btnTerminateSingleSession.setOnClickListener { terminateSession(session.id) }
            row.root.setOnClickListener { showSessionInspector(session) }
        }
        view<TextView>(R.id.tvActiveSessionsCount).text = "${sessions.size}"
    }

    /**
     * The list is redrawn from local state once the manager's callback fires.
     */
    private fun terminateSession(sessionId: String) {
        SecurityAttestationManager.terminateSession(this, sessionId) {
            ui { renderSessions(SecurityAttestationManager.getActiveSessions(this)) }
        }
    }

    private fun showSessionInspector(session: SecurityAttestationManager.ActiveSession) {
        val dialogView = DialogSessionInspectorBinding.inflate(layoutInflater)
        dialogView.tvInspectorTitle.text = session.deviceName
        dialogView.tvInspectorDeviceIcon.text = if (session.isCurrent) "📱" else "💻"
        dialogView.tvInspectorClient.text = session.clientApp
        dialogView.tvInspectorIp.text = session.ipLocation
        dialogView.tvInspectorAuthMethod.text = session.loginTime
        dialogView.tvInspectorStatusBadge.text = session.validityText
        dialogView.tvInspectorDbscStatus.text = AppLocaleManager.tKey("companion.kt.MainActivity.k2e8887", "Реєстрація прив'язки DBSC…")
        val dialog = AlertDialog.Builder(this).setView(dialogView.root).show()
        // DBSC registration starts as soon as the dialog opens. Its message replaces the pending
        // text when it arrives.
        SecurityAttestationManager.registerDbscSessionBinding(this, session.id) { _, message ->
            ui { dialogView.tvInspectorDbscStatus.text = message }
        }
        dialogView.btnRevokeThisSession.setOnClickListener {
            terminateSession(session.id)
            dialog.dismiss()
        }
        dialogView.btnCloseInspector.setOnClickListener { dialog.dismiss() }
    }

    // Passkeys

    private fun loadPasskeys() {
        // The rows are redrawn on the UI thread when the fetch returns.
        SecurityAttestationManager.fetchEnrolledPasskeys(this) { passkeys -> ui { renderPasskeys(passkeys) } }
    }

    private fun renderPasskeys(passkeys: List<SecurityAttestationManager.EnrolledPasskey>) {
        val container = view<LinearLayout>(R.id.containerPasskeysList)
        container.removeAllViews()
        for (passkey in passkeys) {
            val row = ItemPasskeyCredentialBinding.inflate(layoutInflater, container, true)
            row.tvPasskeyTypeIcon.text = "🔑"
            row.tvPasskeyDeviceName.text = passkey.deviceName
            row.tvPasskeyMetadata.text = AppLocaleManager.tKey("companion.kt.MainActivity.ka789d8", "Створено {v0} • Використано {v1} • {v2}",
                "v0" to passkey.createdAt, "v1" to passkey.lastUsedAt, "v2" to passkey.transports.joinToString(", "))
            // The current device's key shows a fixed label. Other keys show their credential id.
            row.tvPasskeyBadge.text = if (passkey.isCurrentDevice) AppLocaleManager.tKey("companion.kt.MainActivity.k61a35d", "Цей пристрій") else passkey.credentialId
            row.btnRenamePasskey.setOnClickListener { showRenamePasskey(passkey) }
            row.btnDeletePasskey.setOnClickListener {
                // After a delete, as after a rename, the list is fetched again instead of edited
                // in place.
                SecurityAttestationManager.deletePasskey(this, passkey.credentialId) { _, message ->
                    ui { toast(message); loadPasskeys() }
                }
            }
        }
        view<TextView>(R.id.tvPasskeysCountBadge).text = "${passkeys.size}"
    }

    private fun showRenamePasskey(passkey: SecurityAttestationManager.EnrolledPasskey) {
        val input = EditText(this).apply { setText(passkey.deviceName) }
        AlertDialog.Builder(this)
            .setTitle(AppLocaleManager.tKey("companion.kt.MainActivity.k3e48df", "Нова назва Passkey"))
            .setView(input)
            .setPositiveButton(AppLocaleManager.tKey("companion.kt.MainActivity.kbf610d", "Зберегти")) { _, _ ->
                SecurityAttestationManager.renamePasskey(this, passkey.credentialId, input.text.toString().trim()) { _, message ->
                    ui { toast(message); loadPasskeys() }
                }
            }
            .setNegativeButton(AppLocaleManager.tKey("companion.kt.MainActivity.k8b4c20", "Скасувати"), null)
            .show()
    }

    // Device trust and the enclave diagnostics

    private fun renderDeviceTrust() {
        // Integrity and attestation are computed synchronously. The server check appends its
        // message later, under the same first line.
        val integrity = SecurityAttestationManager.evaluateDeviceIntegrity()
        view<TextView>(R.id.tvDeviceTrustBadge).text = "${integrity.hardwareSecurityScore}%"
        view<TextView>(R.id.tvDeviceTrustDetails).text = integrity.summary
        val attestation = SecurityAttestationManager.performHardwareKeyAttestation(this)
        view<TextView>(R.id.tvHardwareKeyAttestationBadge).text =
            if (attestation.certificateChainVerified) AppLocaleManager.tKey("companion.kt.MainActivity.k13107d", "Атестацію підтверджено") else AppLocaleManager.tKey("companion.kt.MainActivity.k5c1279", "Атестація без ланцюга сертифікатів")
        val details = view<TextView>(R.id.tvHardwareAttestationDetails)
        details.text = "${attestation.securityLevel} • ${attestation.attestationChallengeDigest}"
        SecurityAttestationManager.verifyHardwareAttestationOnServer(this) { _, message ->
            ui { details.text = "${attestation.securityLevel} • ${attestation.attestationChallengeDigest}\n$message" }
        }
        // The network verdict is shown by enum name, and its three flags are shown as true or
        // false.
        val network = NetworkForensicGuard.inspectNetworkSecurity(this)
        view<TextView>(R.id.tvNetworkGuardDetails).text = AppLocaleManager.tKey("companion.kt.MainActivity.k53f3dc", "Мережа: {v0} • Проксі: {v1} • Користувацькі CA: {v2} • VPN: {v3}",
            "v0" to network.verdict.name, "v1" to network.isProxyDetected, "v2" to network.isUserCaDetected, "v3" to network.isVpnSniffingSuspected
        )
    }

    /**
     * Integrity is evaluated afresh each time the dialog opens.
     */
    private fun showEnclaveDiagnostics() {
        val integrity = SecurityAttestationManager.evaluateDeviceIntegrity()
        val dialogView = DialogEnclaveDiagnosticsBinding.inflate(layoutInflater)
        dialogView.tvDiagnosticScore.text = AppLocaleManager.tKey("companion.kt.MainActivity.k3e4d73", "{v0}/100\nRoot: {v1} • Емулятор: {v2} • Налагоджувач: {v3} • test-keys: {v4}\n{v5}",
            "v0" to integrity.hardwareSecurityScore, "v1" to integrity.isRooted, "v2" to integrity.isEmulator,
            "v3" to integrity.isDebuggerAttached, "v4" to integrity.isTestKeysBuild, "v5" to integrity.summary
        )
        val dialog = AlertDialog.Builder(this).setView(dialogView.root).show()
        dialogView.btnCloseDiagnostic.setOnClickListener { dialog.dismiss() }
    }

    // Geo-filter

    private fun showGeoFilterSettings() {
        // The dialog is built only after the geo status arrives. Save sends both switch values and
        // shows the answer inside the dialog.
        SecurityAttestationManager.getGeoFilterStatus(this) { status ->
            ui {
                val dialogView = DialogGeofilterSettingsBinding.inflate(layoutInflater)
                dialogView.tvCurrentGeoLocation.text = "${status.city}, ${status.country}"
                dialogView.tvCurrentNetworkType.text = status.ipAddress
                dialogView.tvNetworkTrustStatus.text = AppLocaleManager.tKey("companion.kt.MainActivity.k4873d9", "Політику гео-фільтра завантажено")
                dialogView.switchBlockForeign.isChecked = status.blockForeignLogins
                dialogView.switchStepUpNewNetwork.isChecked = status.requireStepUpOnNewNetwork
                AlertDialog.Builder(this).setView(dialogView.root).show()
                dialogView.btnSaveGeoFilterPolicy.setOnClickListener {
                    SecurityAttestationManager.saveGeoFilterPolicy(
                        this, dialogView.switchBlockForeign.isChecked, dialogView.switchStepUpNewNetwork.isChecked
                    ) { _, message -> ui { dialogView.tvNetworkTrustStatus.text = message } }
                }
            }
        }
    }

    // ── Vault ──

    private fun setUpVault() {
        // Changing selectedItemId fires the navigation listener, which shows the gateway section
        // before the login modal opens.
        view<View>(R.id.btnGoToAuthFromVault).setOnClickListener {
            bottomNavigation.selectedItemId = R.id.nav_gateway
            authModal.visibility = View.VISIBLE
        }
        view<View>(R.id.btnUnlockVaultBiometricPrf).setOnClickListener {
            showBiometricPrompt(AppLocaleManager.tKey("companion.kt.MainActivity.k2248a8", "Розблокування сейфа"), object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The vault flag takes the PRF result directly. A false result leaves the
                    // locked card showing.
                    SecurePasswordVaultService.unlockVaultViaPasskeyPrf(this@MainActivity) { ok ->
                        vaultUnlocked = ok
                        renderVault()
                    }
                }
            })
        }
        view<View>(R.id.btnAddNewVaultItem).setOnClickListener { showAddVaultEntry() }
        view<View>(R.id.btnCreateFirstVaultEntry).setOnClickListener { showAddVaultEntry() }
        view<View>(R.id.btnGeneratePassword).setOnClickListener { showPasswordGenerator() }
        view<View>(R.id.btnCreateZkBackup).setOnClickListener {
            askPassphrase(AppLocaleManager.tKey("companion.kt.MainActivity.k569c72", "Пароль резервної копії")) { passphrase ->
                val items = SecurePasswordVaultService.getAllItemsIncludingTombstones()
                ZeroKnowledgeBackupService.syncVaultToCloud(this, passphrase, vaultJson(items), items.size) { _, message ->
                    ui { view<TextView>(R.id.tvBackupStatus).text = message }
                }
            }
        }
        view<View>(R.id.btnRestoreZkBackup).setOnClickListener {
            askPassphrase(AppLocaleManager.tKey("companion.kt.MainActivity.k569c72", "Пароль резервної копії")) { passphrase ->
                ZeroKnowledgeBackupService.fetchVaultFromCloud(this, passphrase) { _, _, message ->
                    ui {
                        view<TextView>(R.id.tvBackupStatus).text = message
                        renderVault()
                    }
                }
            }
        }
        view<View>(R.id.btnExportBackupFile).setOnClickListener {
            // The export runs on the UI thread with the full list from vaultJson's default. A
            // failed backup skips the file write and shows the failure text.
            val backup = ZeroKnowledgeBackupService.createEncryptedBackup(this, vaultJson())
            val file = if (backup.isSuccess) ZeroKnowledgeBackupService.exportBackupFile(this, backup.encryptedPayloadHex) else null
            view<TextView>(R.id.tvBackupStatus).text =
                if (file != null) AppLocaleManager.tKey("companion.kt.MainActivity.kf7f3db", "Зашифровану копію збережено: {v0}", "v0" to file.absolutePath)
                else AppLocaleManager.tKey("companion.kt.MainActivity.k1fbead", "Не вдалося створити файл резервної копії")
        }
    }

    /**
     * The default argument is evaluated at each call, so every call reads the current full list,
     * tombstones included.
     */
    private fun vaultJson(items: List<VaultItem> = SecurePasswordVaultService.getAllItemsIncludingTombstones()): String =
        JSONArray().apply { items.forEach { put(it.toJson()) } }.toString()

    /** The passphrase dialog; its strength is shown in tvBackupStatus while it is typed. */
    private fun askPassphrase(title: String, onPassphrase: (CharArray) -> Unit) {
        val status = view<TextView>(R.id.tvBackupStatus)
        val input = EditText(this).apply { hint = title }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val (score, label) = ZeroKnowledgeBackupService.evaluatePassphraseStrength(s ?: "")
                status.text = AppLocaleManager.tKey("companion.kt.MainActivity.k64df19", "Надійність пароля: {v0}% • {v1}", "v0" to score, "v1" to label)
            }
        })
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(AppLocaleManager.tKey("companion.kt.MainActivity.ka50d26", "Продовжити")) { _, _ ->
                val passphrase = CharArray(input.text.length) { input.text[it] }
                input.text.clear()
                onPassphrase(passphrase)
            }
            .setNegativeButton(AppLocaleManager.tKey("companion.kt.MainActivity.k8b4c20", "Скасувати"), null)
            .show()
    }

    /**
     * In decoy mode, the decoy list takes the place of the real items.
     */
    private fun visibleVaultItems(): List<VaultItem> =
        if (decoyMode) SecurePasswordVaultService.getDecoyVaultItems() else SecurePasswordVaultService.getAllItems()

    /**
     * In the locked state only the locked card shows, and the function returns before any item is
     * read.
     */
    private fun renderVault() {
        val authorized = SecurityAttestationManager.isUserAuthorized(this)
        view<View>(R.id.btnGoToAuthFromVault).visibility = if (authorized) View.GONE else View.VISIBLE
        view<View>(R.id.cardVaultLocked).visibility = if (vaultUnlocked) View.GONE else View.VISIBLE
        view<View>(R.id.layoutVaultUnlockedContent).visibility = if (vaultUnlocked) View.VISIBLE else View.GONE
        if (!vaultUnlocked) return
        val items = visibleVaultItems()
        view<View>(R.id.layoutVaultEmptyState).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        val container = view<LinearLayout>(R.id.containerVaultItems)
        container.removeAllViews()
        for (item in items) {
            val row = ItemVaultEntryBinding.inflate(layoutInflater, container, true)
            // Every row starts masked. Each row gets its own new BooleanRef, so each row tracks
            // its own revealed state.
            val masked = "••••••••"
            row.tvVaultTitle.text = item.title
            row.tvVaultUsername.text = item.username
            row.tvVaultCategoryBadge.text = item.category.name
            row.tvVaultMaskedSecret.text = masked
            row.ivRevealVaultIcon.setImageResource(R.drawable.ic_eye)
            row.btnRevealVaultPassword.setOnClickListener(
                VaultItemPasswordToggleListener(Ref.BooleanRef(), row.tvVaultMaskedSecret, masked, row.ivRevealVaultIcon, this, item)
            )
            // Each tap decrypts the password again and hands the plain text to the auto-wiping
            // clipboard helper.
            row.btnCopyVaultPassword.setOnClickListener {
                ClipboardAutoScrubber.copySensitiveWithAutoWipe(
                    this, item.title, SecurePasswordVaultService.decryptField(item.encryptedPasswordCipherHex, item.passwordIvHex)
                )
                toast(AppLocaleManager.tKey("companion.kt.MainActivity.ke1636d", "Пароль скопійовано, буфер буде очищено"))
            }
        }
    }

    private fun showAddVaultEntry() {
        val dialogView = DialogAddVaultEntryBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).setView(dialogView.root).show()
        dialogView.btnQuickGenerateForVault.setOnClickListener {
            dialogView.etVaultPassword.setText(SecurePasswordVaultService.generateSecurePassword())
        }
        dialogView.btnToggleVaultPasswordVisibility.setOnClickListener {
            val password = dialogView.etVaultPassword
            val hidden = password.transformationMethod != null
            password.transformationMethod = if (hidden) null else android.text.method.PasswordTransformationMethod.getInstance()
            dialogView.btnToggleVaultPasswordVisibility.text = if (hidden) AppLocaleManager.tKey("companion.kt.MainActivity.k4f00f7", "Сховати") else AppLocaleManager.tKey("companion.kt.MainActivity.k31e3c3", "Показати")
        }
        dialogView.btnOpen1PasswordStudio.setOnClickListener { showPasswordGenerator() }
        dialogView.btnCancelVaultAdd.setOnClickListener { dialog.dismiss() }
        dialogView.btnSaveVaultEntry.setOnClickListener {
            val title = dialogView.etVaultTitle.text.toString().trim()
            val seed = dialogView.etVaultTotpSeed.text.toString().trim()
            // An otpauth URI is reduced to the second item of the parsed pair. An unparsable URI
            // gives null. Any other text is stored as typed.
            val totpSecret = if (seed.startsWith("otpauth://")) SecurePasswordVaultService.parseOtpAuthUri(seed)?.second else seed
            SecurePasswordVaultService.addVaultItem(
                this,
                title,
                VaultCategory.LOGIN,
                dialogView.etVaultUsername.text.toString().trim(),
                dialogView.etVaultPassword.text.toString(),
                dialogView.etVaultWebsite.text.toString().trim(),
                totpSecret,
                dialogView.etVaultNotes.text.toString()
            )
            // The dialog closes and the list is redrawn right after the add call.
            dialog.dismiss()
            renderVault()
        }
    }

    private fun showPasswordGenerator() {
        val dialogView = DialogPasswordGeneratorBinding.inflate(layoutInflater)
        // Mode and length live in Ref holders shared with the listeners, so a value one of them
        // changes is what refresh reads next.
        val currentMode = Ref.ObjectRef<SecurePasswordVaultService.PasswordMode>().apply { element = SecurePasswordVaultService.PasswordMode.SYMBOLS }
        val currentLength = Ref.IntRef().apply { element = 20 }
        val boxes = listOf(dialogView.cbUpper, dialogView.cbLower, dialogView.cbDigits, dialogView.cbSpecial, dialogView.cbAvoidAmbiguous)
        boxes.forEach { it.isChecked = true }
        val refresh = {
            refreshPassword(currentLength, dialogView.cbUpper, dialogView.cbLower, dialogView.cbDigits, dialogView.cbSpecial,
                dialogView.cbAvoidAmbiguous, currentMode, dialogView.tvGeneratedPasswordPreview, dialogView.tvPasswordEntropyBadge)
        }
        dialogView.rgPasswordType.check(R.id.rbTypeSymbols)
        dialogView.rgPasswordType.setOnCheckedChangeListener(PasswordModeChangeListener(
            currentMode, dialogView.cbUpper, dialogView.cbLower, dialogView.cbDigits, dialogView.cbSpecial, dialogView.cbAvoidAmbiguous,
            currentLength, dialogView.seekPasswordLength, dialogView.tvPasswordLengthLabel, dialogView.tvGeneratedPasswordPreview,
            dialogView.tvPasswordEntropyBadge
        ))
        dialogView.seekPasswordLength.setOnSeekBarChangeListener(PasswordLengthListener(
            currentLength, currentMode, dialogView.tvPasswordLengthLabel, dialogView.cbUpper, dialogView.cbLower, dialogView.cbDigits,
            dialogView.cbSpecial, dialogView.cbAvoidAmbiguous, dialogView.tvGeneratedPasswordPreview, dialogView.tvPasswordEntropyBadge
        ))
        // Bar progress is length minus 8, so 20 sits at 12. It is set after the listener is
        // attached, so that listener sees this change.
        dialogView.seekPasswordLength.progress = currentLength.element - 8
        // Any check-box change generates a new password.
        boxes.forEach { box -> box.setOnCheckedChangeListener { _: CompoundButton, _: Boolean -> refresh() } }
        dialogView.btnRegeneratePassword.setOnClickListener { refresh() }
        dialogView.btnCopyGeneratedPassword.setOnClickListener {
            ClipboardAutoScrubber.copySensitiveWithAutoWipe(this, AppLocaleManager.tKey("companion.kt.MainActivity.k9be469", "Згенерований пароль"), dialogView.tvGeneratedPasswordPreview.text.toString())
            toast(AppLocaleManager.tKey("companion.kt.MainActivity.ke1636d", "Пароль скопійовано, буфер буде очищено"))
        }
        // A first password is shown before the dialog appears.
        refresh()
        AlertDialog.Builder(this).setView(dialogView.root).show()
    }

    // ── Codes ──

    private fun setUpTotp() {
        view<View>(R.id.btnAddTotpAccount).setOnClickListener {
            val input = EditText(this).apply { hint = "otpauth://totp/…" }
            AlertDialog.Builder(this)
                .setTitle(AppLocaleManager.tKey("companion.kt.MainActivity.k4e3a60", "Додати 2FA-обліковий запис"))
                .setView(input)
                .setPositiveButton(AppLocaleManager.tKey("companion.kt.MainActivity.k71835a", "Додати")) { _, _ ->
                    val parsed = SecurePasswordVaultService.parseOtpAuthUri(input.text.toString().trim())
                    if (parsed == null) {
                        toast(AppLocaleManager.tKey("companion.kt.MainActivity.ka13352", "Недійсне посилання otpauth://"))
                    } else {
                        // The label is the part of the path after the colon. For example,
                        // "/Issuer:alice" gives "alice". With no colon, the whole trimmed path is
                        // kept.
                        val label = Uri.parse(input.text.toString().trim()).path.orEmpty().trim('/').substringAfter(':')
                        // The first item of the parsed pair becomes the title, the label becomes
                        // the username, and the password and website stay empty.
                        SecurePasswordVaultService.addVaultItem(this, parsed.first, VaultCategory.LOGIN, label, "", "", parsed.second)
                        renderTotp()
                    }
                }
                .setNegativeButton(AppLocaleManager.tKey("companion.kt.MainActivity.k8b4c20", "Скасувати"), null)
                .show()
        }
        view<View>(R.id.btnSendTotpToWatch).setOnClickListener {
            val watch = WearCompanionProtocol.getPairedCompanionWatch(this)
            // Both a live connection and a paired watch record are required.
            if (!WearCompanionProtocol.isSmartwatchConnected(this) || watch == null) {
                toast(AppLocaleManager.tKey("companion.kt.MainActivity.k64e68d", "Смарт-годинник не під'єднано"))
                return@setOnClickListener
            }
            // Only the first active account's code is sent. With no accounts, the code is empty.
            val code = SecurePasswordVaultService.getActiveMultiTotpAccounts().firstOrNull()?.currentCode.orEmpty()
            val payload = WearCompanionProtocol.createWatchSyncPayload(
                SecurityAttestationManager.getUserProfile(this).fullName, code, if (pendingChallenge != null) 1 else 0
            )
            // The toast reports the payload size in UTF-8 bytes.
            toast(AppLocaleManager.tKey("companion.kt.MainActivity.k2e2aaa", "Надіслано на {v0}: {v1} байт", "v0" to watch.deviceName, "v1" to payload.toByteArray().size))
        }
        view<View>(R.id.btnTestWatchApproval).setOnClickListener {
            // Without a pending request, an id built from the current epoch milliseconds is used.
            val sessionId = pendingChallenge?.challengeId ?: "watch_${System.currentTimeMillis()}"
            val approved = WearCompanionProtocol.handleWatchApprovalAction(this, sessionId, true)
            toast(if (approved) AppLocaleManager.tKey("companion.kt.MainActivity.k7e3c63", "Годинник підтвердив сесію {v0}", "v0" to sessionId) else AppLocaleManager.tKey("companion.kt.MainActivity.ka3124c", "Годинник відхилив сесію"))
        }
        // Both buttons rotate the root secret and show the new codes.
        view<View>(R.id.btnViewBreakGlassCodes).setOnClickListener { rotateRecoveryCodes() }
        view<View>(R.id.btnProvisionNewSeed).setOnClickListener { rotateRecoveryCodes() }
        view<View>(R.id.btnLaunchBreakGlassBeacon).setOnClickListener { showBreakGlassTicket() }
    }

    private fun renderTotp() {
        view<View>(R.id.cardTotpLocked).visibility = if (vaultUnlocked) View.GONE else View.VISIBLE
        view<View>(R.id.layoutTotpUnlockedContent).visibility = if (vaultUnlocked) View.VISIBLE else View.GONE
        if (vaultUnlocked) renderTotpAccounts()
    }

    private fun renderTotpAccounts() {
        val container = view<LinearLayout>(R.id.containerMultiTotpAccounts)
        container.removeAllViews()
        // Decoy mode lists no TOTP accounts at all.
        val accounts = if (decoyMode) emptyList() else SecurePasswordVaultService.getActiveMultiTotpAccounts()
        for (account in accounts) {
            val row = ItemTotpAccountBinding.inflate(layoutInflater, container, true)
            // The icon is the issuer's first character in upper case. An empty issuer gives an
            // empty icon.
            row.tvServiceIconText.text = account.issuer.take(1).uppercase()
            row.tvTotpServiceTitle.text = account.issuer
            row.tvTotpServiceDesc.text = account.accountName
            row.tvTotpServiceCode.text = account.currentCode
            row.tvTotpServiceTimer.text = "${account.secondsRemaining} с"
            row.btnCopyServiceCode.setOnClickListener {
                // Spaces are removed before copying, so "123 456" is copied as "123456".
                ClipboardAutoScrubber.copySensitiveWithAutoWipe(this, account.issuer, account.currentCode.replace(" ", ""))
                toast(AppLocaleManager.tKey("companion.kt.MainActivity.k58ab99", "Код скопійовано"))
            }
        }
    }

    private fun rotateRecoveryCodes() {
        SecurityAttestationManager.rotateTotpRootSecret(this) { ok, message, codes ->
            ui {
                val dialogView = DialogBreakGlassCodesBinding.inflate(layoutInflater)
                // On success the codes are listed under the message. On failure only the message
                // shows, and Copy is disabled.
                dialogView.tvBreakGlassCodesText.text = if (ok) "$message\n\n${codes.joinToString("\n")}" else message
                val dialog = AlertDialog.Builder(this).setView(dialogView.root).show()
                dialogView.btnCopyBreakGlassCodes.isEnabled = ok
                dialogView.btnCopyBreakGlassCodes.setOnClickListener {
                    ClipboardAutoScrubber.copySensitiveWithAutoWipe(this, AppLocaleManager.tKey("companion.kt.MainActivity.kb9fc79", "Резервні коди"), codes.joinToString("\n"))
                    toast(AppLocaleManager.tKey("companion.kt.MainActivity.k57bb8b", "Коди скопійовано"))
                }
                dialogView.btnCloseBreakGlass.setOnClickListener { dialog.dismiss() }
            }
        }
    }

    /**
     * Builds the ticket dialog with a 30-second window, then starts the beacon and a one-second
     * timer. The timer shares Ref holders for the ticket, the seconds left and the consumed flag.
     * Through them it can change the shown ticket, and polling stops once consumption is reported.
     * Dismissing the dialog, by any route, removes the timer, stops the beacon, clears
     * breakGlassDialog and marks the status expired.
     */
    private fun showBreakGlassTicket() {
        val dialogView = DialogBreakGlassTicketBinding.inflate(layoutInflater)
        // Stored before the beacon starts, so status callbacks can already reach this dialog.
        breakGlassDialog = dialogView
        val ticket = BreakGlassEmergencyChannelManager.generateBreakGlassTicket(this)
        val currentTicket = Ref.ObjectRef<BreakGlassEmergencyChannelManager.BreakGlassTicket?>().apply { element = ticket }
        val secondsLeft = Ref.IntRef().apply { element = 30 }
        val isConsumedReported = Ref.BooleanRef()
        dialogView.tvBreakGlassNumericCode.text = ticket.numericCode
        dialogView.tvBreakGlassTicketId.text = ticket.ticketId
        dialogView.pbBreakGlassCountdown.max = 30
        dialogView.pbBreakGlassCountdown.progress = 30
        dialogView.tvBreakGlassTimer.text = getString(R.string.break_glass_status_active, 30)
        dialogView.tvBreakGlassSubtitle.text = getString(R.string.break_glass_status_ready)
        // The beacon starts before the dialog is shown. Its status comes back through
        // showBeaconStatus.
        startBeacon(this, ticket)
        HapticFeedbackHelper.tick(this)
        val timer = BreakGlassTimerRunnable(
            secondsLeft, dialogView.pbBreakGlassCountdown, isConsumedReported, dialogView.tvBreakGlassTimer, this, uiHandler,
            currentTicket, dialogView.tvBreakGlassNumericCode, dialogView.tvBreakGlassTicketId
        )
        uiHandler.postDelayed(timer, 1000L)
        val dialog = AlertDialog.Builder(this).setView(dialogView.root).show()
        // Runs for the back key, an outside tap and the close button alike.
        dialog.setOnDismissListener {
            uiHandler.removeCallbacks(timer)
            BreakGlassEmergencyChannelManager.stopBleEmergencyBeacon()
            breakGlassDialog = null
            view<TextView>(R.id.tvBreakGlassStatus).text = getString(R.string.break_glass_status_expired)
        }
        dialogView.btnCloseBreakGlassDialog.setOnClickListener { dialog.dismiss() }
    }

    /** Status of the BLE beacon, from startBleEmergencyBeacon. */
    fun showBeaconStatus(broadcasting: Boolean, message: String) {
        val status = if (broadcasting) getString(R.string.break_glass_status_broadcasting) else message
        view<TextView>(R.id.tvBreakGlassStatus).text = message
        // The subtitle shows the broadcasting label while the beacon runs, and the beacon's
        // message otherwise. Without an open dialog the safe call skips it.
        breakGlassDialog?.tvBreakGlassSubtitle?.text = status
    }

    // ── Security ──

    private fun setUpSecurity() {
        val autofill = view<SwitchCompat>(R.id.switchAutofillEnabled)
        // The switch starts from the stored setting. Each toggle saves the new value and redraws
        // the security section.
        autofill.isChecked = SecurityAttestationManager.isAutofillServiceEnabled(this)
        autofill.setOnCheckedChangeListener { _, checked ->
            SecurityAttestationManager.setAutofillServiceEnabled(this, checked)
            renderSecurity()
        }
        view<View>(R.id.btnOpenSystemAutofillSettings).setOnClickListener {
            // Opens the system autofill chooser for this app's package.
            startActivity(Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, Uri.parse("package:$packageName")))
        }
        view<View>(R.id.btnExportSignedAuditReport).setOnClickListener {
            // The report is built on a new thread. The dialog and the redraw go through ui once it
            // is done.
            Thread {
                val report = DataAccessAuditLog.exportSignedEncryptedAuditReport(this)
                ui {
                    // The dialog shows the report id, the file path or a dash, the digest, the
                    // first 32 signature characters and the number of events.
                    AlertDialog.Builder(this)
                        .setTitle(report.reportId)
                        .setMessage(AppLocaleManager.tKey("companion.kt.MainActivity.k9cb5f3", "Файл: {v0}\nSHA-256: {v1}\nПідпис: {v2}\nПодій: {v3}",
                            "v0" to (report.file?.absolutePath ?: "—"), "v1" to report.sha256Digest,
                            "v2" to report.signatureHash.take(32), "v3" to report.eventsCount))
                        .setPositiveButton("OK", null)
                        .show()
                    renderSecurity()
                }
            }.start()
        }
        view<View>(R.id.btnCheckAppUpdates).setOnClickListener {
            SecureUpdateManager.checkForUpdatesAsync(this) { result -> ui { showUpdate(result) } }
        }
        view<View>(R.id.btnCancelUpdate).setOnClickListener { updateModal.visibility = View.GONE }
        view<View>(R.id.btnApplyUpdate).setOnClickListener { applyUpdate() }
        view<View>(R.id.btnLogoutAccount).setOnClickListener {
            // Logging out stops push listening only. The LAN handshake keeps running until
            // onDestroy.
            SecurityAttestationManager.logoutUser(this)
            CompanionPushChannelManager.stopListening()
            renderHeader()
            renderGateway()
            renderSecurity()
        }
    }

    private fun renderSecurity() {
        renderDuressStatus()
        view<SwitchCompat>(R.id.switchDuressEnabled).isChecked = SecurityAttestationManager.isDuressEnabled(this)
        view<TextView>(R.id.tvAutofillStatus).text =
            if (SecurityAttestationManager.isAutofillServiceEnabled(this)) AppLocaleManager.tKey("companion.kt.MainActivity.kdd5b14", "Автозаповнення BRALANIA ID увімкнено") else AppLocaleManager.tKey("companion.kt.MainActivity.k069466", "Автозаповнення вимкнено")
        val container = view<LinearLayout>(R.id.containerAuditEvents)
        container.removeAllViews()
        // One padded TextView is added per event on the page that getPaginatedEvents returns with
        // its defaults.
        for (event in DataAccessAuditLog.getPaginatedEvents().items) {
            container.addView(TextView(this).apply {
                text = "${event.timestamp} • ${event.accessorName}\n${event.purpose}\n${event.fieldsShared} • ${event.receiptHash}"
                setPadding(0, 8, 0, 8)
            })
        }
        val profile = SecurityAttestationManager.getUserProfile(this)
        // The account card shows only for an authorized profile.
        view<View>(R.id.cardAccountManagement).visibility = if (profile.isAuthorized) View.VISIBLE else View.GONE
        view<TextView>(R.id.tvAccountManagementDetails).text = "${profile.fullName}\n${profile.email}\n${profile.userId}\n${profile.role}"
    }

    private fun showUpdate(result: SecureUpdateManager.UpdateCheckResult) {
        // Without update info there is nothing to show, so the message goes to a toast.
        val info = result.updateInfo
        if (info == null) {
            toast(result.message)
            return
        }
        pendingUpdate = info
        view<TextView>(R.id.tvUpdateModalTitle).text = result.message
        view<TextView>(R.id.tvUpdateVersionBadge).text = "v${info.versionName} (${info.versionCode}) • ${info.releaseDate}"
        view<TextView>(R.id.tvUpdateChangelog).text = info.releaseTitle + "\n\n" + info.releaseNotes.joinToString("\n") { "• $it" }
        // The manifest signature is checked when the modal opens. The result only sets this text.
        // The Apply button follows isUpdateAvailable.
        view<TextView>(R.id.tvUpdateSecurityVerification).text =
            if (SecureUpdateManager.verifyManifestSignature(this, info)) AppLocaleManager.tKey("companion.kt.MainActivity.kd3d3fe", "Підпис маніфесту перевірено") else AppLocaleManager.tKey("companion.kt.MainActivity.kcded21", "Підпис маніфесту відсутній!")
        view<View>(R.id.btnApplyUpdate).isEnabled = result.isUpdateAvailable
        view<ProgressBar>(R.id.progressUpdateDownload).progress = 0
        view<TextView>(R.id.tvUpdateProgressStatus).text = ""
        updateModal.visibility = View.VISIBLE
    }

    private fun applyUpdate() {
        val info = pendingUpdate ?: return
        val file = SecureUpdateManager.getLocalUpdateFile(this, info.versionName)
        val progress = view<ProgressBar>(R.id.progressUpdateDownload)
        val status = view<TextView>(R.id.tvUpdateProgressStatus)
        // The download is checked against expectedSha256. Progress arrives as a percent, and the
        // install intent starts only on success.
        SecureUpdateManager.downloadApk(this, info.apkUrl, file, info.expectedSha256, { percent: Int ->
            ui { progress.progress = percent; status.text = "$percent%" }
        }) { ok, error ->
            ui {
                if (ok) {
                    status.text = AppLocaleManager.tKey("companion.kt.MainActivity.k815315", "SHA-256 збігається, запускаємо встановлення")
                    startActivity(SecureUpdateManager.createInstallIntent(this, file))
                } else {
                    status.text = error ?: AppLocaleManager.tKey("companion.kt.MainActivity.k632009", "Помилка завантаження")
                }
            }
        }
    }
}

/** Shows the decrypted password in place of the mask, or the mask again. */
fun toggleVaultItemPassword(
    isVisible: Ref.BooleanRef,
    tvPassword: TextView,
    password: String,
    eyeIcon: ImageView,
    activity: MainActivity,
    item: VaultItem,
    v: View?
) {
    // When shown, the given text goes back in place and the state becomes hidden. When hidden, the
    // canary check runs first, and a failed check locks the app instead of revealing anything.
    if (isVisible.element) {
        tvPassword.text = password
        eyeIcon.setImageResource(R.drawable.ic_eye)
        isVisible.element = false
        return
    }
    // A false result from inspectAccess locks the app. lockApp wipes the vault cache and shows the
    // lock screen.
    if (!CanaryTokenGuard.inspectAccess(activity, item.id, "VAULT_REVEAL")) {
        activity.lockApp()
        return
    }
    // The password is decrypted only at the moment of reveal.
    tvPassword.text = SecurePasswordVaultService.decryptField(item.encryptedPasswordCipherHex, item.passwordIvHex)
    eyeIcon.setImageResource(R.drawable.ic_eye_off)
    isVisible.element = true
}

/** A new mode from the radio group; the check boxes count only for symbol passwords. */
fun onPasswordModeChecked(
    currentMode: Ref.ObjectRef<SecurePasswordVaultService.PasswordMode>,
    cbUpper: CheckBox,
    cbLower: CheckBox,
    cbDigits: CheckBox,
    cbSpecial: CheckBox,
    cbAvoidAmbiguous: CheckBox,
    currentLength: Ref.IntRef,
    lengthBar: SeekBar,
    tvLength: TextView,
    tvPreview: TextView,
    tvEntropy: TextView,
    group: RadioGroup?,
    checkedId: Int
) {
    // Any id other than the passphrase and PIN buttons means SYMBOLS.
    currentMode.element = when (checkedId) {
        R.id.rbTypePassphrase -> SecurePasswordVaultService.PasswordMode.PASSPHRASE
        R.id.rbTypePin -> SecurePasswordVaultService.PasswordMode.PIN
        else -> SecurePasswordVaultService.PasswordMode.SYMBOLS
    }
    val symbols = currentMode.element == SecurePasswordVaultService.PasswordMode.SYMBOLS
    // In passphrase and PIN modes the boxes are disabled but keep their checked state.
    listOf(cbUpper, cbLower, cbDigits, cbSpecial, cbAvoidAmbiguous).forEach { it.isEnabled = symbols }
    // Setting the same progress fires no change, so the label and preview are refreshed here too.
    lengthBar.progress = currentLength.element - 8
    // The unit reads as words for passphrases and as characters otherwise.
    val unit = if (currentMode.element == SecurePasswordVaultService.PasswordMode.PASSPHRASE) AppLocaleManager.tKey("companion.kt.MainActivity.kcb6b5e", "слів") else AppLocaleManager.tKey("companion.kt.MainActivity.ka129a3", "символів")
    tvLength.text = "${currentLength.element} $unit"
    refreshPassword(currentLength, cbUpper, cbLower, cbDigits, cbSpecial, cbAvoidAmbiguous, currentMode, tvPreview, tvEntropy)
}

/** Generates a password from the current length, mode and check boxes. */
fun refreshPassword(
    currentLength: Ref.IntRef,
    cbUpper: CheckBox,
    cbLower: CheckBox,
    cbDigits: CheckBox,
    cbSpecial: CheckBox,
    cbAvoidAmbiguous: CheckBox,
    currentMode: Ref.ObjectRef<SecurePasswordVaultService.PasswordMode>,
    tvPreview: TextView,
    tvEntropy: TextView
) {
    // The generator returns the password and its entropy as a pair.
    val (password, entropy) = SecurePasswordVaultService.generateCustomPassword(
        currentLength.element, cbUpper.isChecked, cbLower.isChecked, cbDigits.isChecked, cbSpecial.isChecked,
        cbAvoidAmbiguous.isChecked, currentMode.element
    )
    tvPreview.text = password
    tvEntropy.text = AppLocaleManager.tKey("companion.kt.MainActivity.k824479", "{v0} біт ентропії", "v0" to entropy)
}

/** Asks the backend whether the workstation consumed the current ticket. */
fun checkTicketConsumed(
    isConsumedReported: Ref.BooleanRef,
    currentTicket: Ref.ObjectRef<BreakGlassEmergencyChannelManager.BreakGlassTicket?>,
    activity: MainActivity,
    tvTimer: TextView,
    timerHandler: Handler,
    secondsLeft: Ref.IntRef
) {
    // Returns without a request when there is no ticket or when consumption was already reported,
    // so later timer ticks stop polling.
    val ticket = currentTicket.element ?: return
    if (isConsumedReported.element) return
    // The ticket id is URI-encoded, then put between the base status URL and "/status".
    val request = Request.Builder().url(BREAK_GLASS_TICKET_STATUS_URL + Uri.encode(ticket.ticketId) + "/status").get().build()
    // enqueue returns at once, and TicketConsumedCallback receives the reply.
    SecurityAttestationManager.buildHttpClient().newCall(request)
        .enqueue(TicketConsumedCallback(activity, isConsumedReported, tvTimer, timerHandler, secondsLeft))
}

/** Broadcasts the ticket over the BLE beacon and shows its status. */
fun startBeacon(activity: MainActivity, ticket: BreakGlassEmergencyChannelManager.BreakGlassTicket) {
    // Status is posted with runOnUiThread, so showBeaconStatus touches views on the UI thread
    // whichever thread the beacon calls back on.
    BreakGlassEmergencyChannelManager.startBleEmergencyBeacon(activity, ticket) { broadcasting, message ->
        activity.runOnUiThread { activity.showBeaconStatus(broadcasting, message) }
    }
}
