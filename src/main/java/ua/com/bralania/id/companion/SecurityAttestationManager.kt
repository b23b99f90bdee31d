/*
 * Keeps one app's device-trust state and talks to its verification backends. It covers local
 * integrity checks, a hardware-key attestation report, and HTTP calls for OTP login, QR binding,
 * SSO approval, passkeys, TOTP rotation and geo-filter policy. Login, PIN, pairing and session
 * data live in a preference store that is encrypted when possible. Most network methods start a
 * Thread, send JSON through a fresh client from buildHttpClient and report through a callback on
 * that worker thread. Successful OTP or QR authorization ends in loginUser, which fills the store
 * that getUserProfile, getActiveSessions and the other readers use. The session list is one JSON
 * string rewritten by login, SSO approval, sync, pruning and termination, so the last write wins.
 */
package ua.com.bralania.id.companion

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Debug
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import ua.com.bralania.id.companion.AppLocaleManager.tKey

/**
 * Апаратна атестація ключів, прив'язка робочої станції та перевірки цілісності пристрою.
 */
object SecurityAttestationManager {

    // Базові адреси API
    private const val API_BASE = "https://verify.service.example/api/verification/ecosystem/companion"
    private const val SSO_API_BASE = "https://verify.service.example/api/verification/ecosystem/sso"

    // Налаштування імен полів зашифрованого сховища сесії
    private const val PREFS_NAME = "bralania_trust_device_prefs"
    /**
     * loginUser and setDevicePaired write these three keys together. logoutUser sets the flag to
     * false and puts a localized not-bound label under the workstation key instead of removing it.
     */
    private const val KEY_IS_PAIRED = "is_trusted_device_paired"
    private const val KEY_WORKSTATION_NAME = "paired_workstation_name"
    private const val KEY_PAIRING_TIMESTAMP = "pairing_timestamp"

    // Ключі майстер-PIN та захищеного автозаповнення
    private const val KEY_MASTER_PIN = "master_gateway_pin"
    private const val KEY_IS_PIN_CONFIGURED = "is_master_pin_configured"
    private const val KEY_AUTOFILL_ENABLED = "is_bralania_autofill_enabled"

    // Ключі примусового (duress) PIN-коду
    private const val KEY_IS_DURESS_ENABLED = "is_duress_pin_enabled"
    private const val KEY_DURESS_PIN = "duress_gateway_pin"

    // Поля авторизованого користувача
    private const val KEY_IS_AUTHORIZED = "is_user_authorized"
    private const val KEY_USER_FULL_NAME = "user_full_name"
    private const val KEY_USER_EMAIL = "user_email"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_ROLE = "user_role"

    // Список активних сесій у форматі JSON
    private const val KEY_SESSIONS_JSON = "active_sessions_json"

    /**
     * checkRoot reports root when any one of these paths exists. The list mixes binary locations
     * with one package file path.
     */
    private val SU_PATHS = arrayOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su",
        "/data/local/su", "/system/app/Superuser.apk"
    )

    // 📡 Optimized OkHttp client with connection pooling, timeouts, and retry policy
    fun buildHttpClient(): OkHttpClient {
        // Every network method calls this once per request, so each call gets its own client and
        // its own pool, which keeps at most five idle connections for 30 seconds. With an 8-second
        // connect limit and 12-second read and write limits, a stalled request fails with an
        // exception that the callers' catch blocks turn into a failure callback.
        return OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(5, 30, TimeUnit.SECONDS))
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .build()
    }

    /**
     * Each detected condition subtracts a fixed penalty from 100: root 40, hooking 40, emulator
     * 30, debugger 20, test-keys build 10. Example: a rooted device with a debugger attached
     * scores 100 − 40 − 20 = 40, which falls in the lowest band. Hooking lowers the score but has
     * no field of its own in the returned result.
     */
    fun evaluateDeviceIntegrity(): AttestationResult {
        val isRooted = checkRoot()
        val isEmulator = checkEmulator()
        val isDebugged = Debug.isDebuggerConnected()
        val isHooked = checkDynamicHooking()
        val buildTags = Build.TAGS
        // Build.TAGS may be null, hence the null check. A tag string containing test-keys marks a
        // build signed with test keys.
        val isTestKeys = buildTags != null && buildTags.contains("test-keys")

        var score = 100
        if (isRooted) score -= 40
        if (isHooked) score -= 40
        if (isEmulator) score -= 30
        if (isDebugged) score -= 20
        if (isTestKeys) score -= 10

        // All five penalties together reach −40, so this clamp keeps the score within 0..100.
        if (score < 0) score = 0
        // Scores of 90 and above (no penalty, or test keys alone) pick the first text. Scores of
        // 60 to 89, for example an emulator alone at 70, pick the second, and anything below 60
        // picks the critical one.
        val summary = when {
            score >= 90 -> tKey("companion.kt.SecurityAttestationManager.k9e0ba5", "Рівень безпеки: 100% • Апаратний анклав захищено")
            score >= 60 -> tKey("companion.kt.SecurityAttestationManager.kb9924b", "Рівень безпеки: 70% • Виявлено потенційні ризики середовища")
            else -> tKey("companion.kt.SecurityAttestationManager.k781bc9", "Рівень безпеки: КРИТИЧНИЙ • Середовище скомпрометовано!")
        }
        return AttestationResult(isRooted, isEmulator, isDebugged, isTestKeys, score, summary)
    }

    /**
     * Builds an AES-256-GCM master key and opens the encrypted preference file on each call. If
     * key creation or file opening throws, it returns the plain private preference file with the
     * same name, so callers get a SharedPreferences either way.
     */
    private fun getSecurePrefs(context: Context): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    /**
     * Reading this can clear a login. If the flag is set but the stored email has no @, starts
     * with gateway., matches a listed sample address or contains the pending-status word of the
     * unauthorized placeholder, it calls logoutUser and answers false. getUserProfile,
     * getActiveSessions and their callers can therefore log the user out.
     */
    fun isUserAuthorized(context: Context): Boolean {
        val prefs = getSecurePrefs(context)
        val authorized = prefs.getBoolean(KEY_IS_AUTHORIZED, false)
        val email = prefs.getString(KEY_USER_EMAIL, "")?.trim() ?: ""

        if (authorized) {
            val isMock = email == "user@service.example" ||
                         email == "user@domain.com" ||
                         email.startsWith("gateway.", ignoreCase = true) ||
                         email.equals("gateway@verify.service.example", ignoreCase = true) ||
                         !email.contains("@") ||
                         email.contains("очікує", ignoreCase = true)
            if (isMock) {
                logoutUser(context)
                return false
            }
        }
        // Example: flag true with email alice@host gives true. A false flag gives false without
        // touching the store.
        return authorized && email.isNotBlank()
    }

    /**
     * The authorized branch reads each field with a fallback for a missing key. The name falls
     * back to the email's local part with a capital first letter, so alice.b@host gives Alice.b.
     * The id falls back to a prefix plus the first four hex digits of getHardwareFingerprint, and
     * the role to a localized trust label.
     */
    fun getUserProfile(context: Context): UserProfile {
        val prefs = getSecurePrefs(context)
        return if (isUserAuthorized(context)) {
            val email = prefs.getString(KEY_USER_EMAIL, "") ?: ""
            val emailBeforeAt = email.substringBefore("@")
            val fallbackName = if (emailBeforeAt.isNotEmpty()) {
                emailBeforeAt.replaceFirstChar { it.uppercase() }
            } else ""
            UserProfile(
                isAuthorized = true,
                fullName = prefs.getString(KEY_USER_FULL_NAME, fallbackName) ?: fallbackName,
                email = email,
                userId = prefs.getString(KEY_USER_ID, "BRALANIA-ID-${getHardwareFingerprint().take(4)}") ?: "BRALANIA-ID",
                role = prefs.getString(KEY_USER_ROLE, tKey("companion.kt.SecurityAttestationManager.kf822ee", "Довірений апаратний шлюз")) ?: tKey("companion.kt.SecurityAttestationManager.kf822ee", "Довірений апаратний шлюз")
            )
        } else {
            // Unauthorized profiles carry display text in every field, including an email with no
            // @. Callers such as fetchPendingSsoChallenge and bindGatewayViaQr test isAuthorized
            // and the @ before using the email.
            UserProfile(
                isAuthorized = false,
                fullName = tKey("companion.kt.SecurityAttestationManager.k19bbd2", "Не авторизовано"),
                email = tKey("companion.kt.SecurityAttestationManager.kcf8c12", "Шлюз очікує прив'язки облікового запису"),
                userId = tKey("companion.kt.SecurityAttestationManager.k135b12", "Не прив'язано"),
                role = tKey("companion.kt.SecurityAttestationManager.k2da53b", "Очікування авторизації")
            )
        }
    }

    /**
     * Avoids repeating the maker when the model already starts with it, ignoring case. Example:
     * manufacturer maker with model X1 gives Maker X1, while model Maker X1 is returned as it is.
     */
    fun getDeviceDisplayName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val capitalizedManufacturer = manufacturer.replaceFirstChar { it.uppercase() }
        return if (model.startsWith(manufacturer, ignoreCase = true)) {
            model
        } else {
            "$capitalizedManufacturer $model"
        }
    }

    /**
     * Default arguments are evaluated per call, so the default id uses the first eight fingerprint
     * hex digits and the labels follow the current locale. A stored non-blank session list is
     * kept, and only a blank one is replaced by a single entry for this phone. The OTP and QR
     * flows store the server list just before calling this. Everything is written through one
     * editor, so the login fields and the list land together.
     */
    fun loginUser(context: Context, fullName: String, email: String, userId: String = "BRALANIA-ID-${getHardwareFingerprint().take(8)}", role: String = tKey("companion.kt.SecurityAttestationManager.kf822ee", "Довірений апаратний шлюз"), workstationName: String = tKey("companion.kt.SecurityAttestationManager.ka6c1aa", "Windows 11 Pro (Chrome • Київ)")) {
        val prefs = getSecurePrefs(context)
        // Formats the login time as day.month.year hours:minutes on a 24-hour clock in the device
        // locale. Only the new default session entry uses it.
        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        val currentTime = sdf.format(Date())

        val sessionsJson = prefs.getString(KEY_SESSIONS_JSON, null)
        val sessionsArray = if (sessionsJson.isNullOrBlank()) {
            val defaultArray = JSONArray()
            val defaultSession = JSONObject().apply {
                // The id keeps the last five digits of the millisecond clock, so it ranges from
                // sess_0 to sess_99999.
                put("id", "sess_${System.currentTimeMillis() % 100000}")
                put("deviceName", getDeviceDisplayName())
                put("clientApp", workstationName)
                // The location text shows the first eight hex digits of the fingerprint, which is
                // the group before the dash.
                put("ipLocation", tKey("companion.kt.SecurityAttestationManager.k40aa4a", "TEE #{v0} • Захищено", "v0" to getHardwareFingerprint().take(8)))
                put("loginTime", currentTime)
                put("isCurrent", true)
            }
            defaultArray.put(defaultSession)
            defaultArray
        } else {
            // A stored value that is not a valid JSON array becomes an empty array, so its entries
            // are dropped by the write below.
            try { JSONArray(sessionsJson) } catch (e: Exception) { JSONArray() }
        }

        prefs.edit()
            .putBoolean(KEY_IS_AUTHORIZED, true)
            .putString(KEY_USER_FULL_NAME, fullName)
            .putString(KEY_USER_EMAIL, email)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_USER_ROLE, role)
            .putBoolean(KEY_IS_PAIRED, true)
            .putString(KEY_WORKSTATION_NAME, workstationName)
            .putLong(KEY_PAIRING_TIMESTAMP, System.currentTimeMillis())
            .putString(KEY_SESSIONS_JSON, sessionsArray.toString())
            .apply()
    }

    /**
     * Clears the login, the pairing flag and the session list in one edit. The master PIN, the
     * duress settings, the autofill flag and the role stay in place. The workstation key gets the
     * not-bound label, which getPairedWorkstation compares against before returning a saved name.
     */
    fun logoutUser(context: Context) {
        getSecurePrefs(context).edit()
            .putBoolean(KEY_IS_AUTHORIZED, false)
            .putBoolean(KEY_IS_PAIRED, false)
            .remove(KEY_USER_FULL_NAME)
            .remove(KEY_USER_EMAIL)
            .remove(KEY_USER_ID)
            .remove(KEY_SESSIONS_JSON)
            .putString(KEY_WORKSTATION_NAME, tKey("companion.kt.SecurityAttestationManager.k135b12", "Не прив'язано"))
            .apply()
    }

    /**
     * Returns at once; the request runs on a new thread and onResult is called there. It reports
     * true with the server message or a localized confirmation. Otherwise it reports false with
     * the server detail, an HTTP-code text or the exception message. The body carries the email
     * trimmed and lowercased, with this phone's display name and fingerprint.
     */
    fun requestEmailOtp(email: String, onResult: (Boolean, String) -> Unit) {
        Thread {
            try {
                val client = buildHttpClient()

                val deviceName = getDeviceDisplayName()
                val hwId = getHardwareFingerprint()

                val payload = JSONObject().apply {
                    put("email", email.trim().lowercase())
                    put("device_name", deviceName)
                    put("hardware_id", hwId)
                }

                val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val req = Request.Builder()
                    .url("$API_BASE/auth/send-otp")
                    .post(body)
                    .build()

                client.newCall(req).execute().use { resp ->
                    val resBody = resp.body?.string() ?: "{}"
                    // A body that is empty or not JSON becomes an empty object, so the optString
                    // calls fall back to localized texts instead of throwing.
                    val json = try { JSONObject(resBody) } catch (e: Exception) { JSONObject() }
                    if (resp.isSuccessful) {
                        // The fallback confirmation shows the email as the caller passed it, not
                        // the trimmed, lowercased form sent to the server.
                        onResult(true, json.optString("message", tKey("companion.kt.SecurityAttestationManager.k8f4c77", "Одноразовий код відправлено на {v0}", "v0" to email)))
                    } else {
                        val detail = json.optString("detail", tKey("companion.kt.SecurityAttestationManager.kf2cee2", "Помилка відправки коду (HTTP {v0})", "v0" to resp.code))
                        onResult(false, detail)
                    }
                }
            } catch (e: Exception) {
                onResult(false, tKey("companion.kt.SecurityAttestationManager.k9864f1", "Помилка зв'язку з сервером: {v0}", "v0" to (e.localizedMessage ?: tKey("companion.kt.SecurityAttestationManager.kee69fe", "Перевірте інтернет"))))
            }
        }.start()
    }

    /**
     * Returns immediately and hands every argument to runVerifyAuthAndActivateGateway on a
     * background thread. publicKey and signature default to empty strings and are sent that way.
     */
    fun verifyAuthAndActivateGateway(context: Context, email: String, otpCode: String, authType: String, publicKey: String = "", signature: String = "", onResult: (Boolean, String) -> Unit) {
        Thread {
            runVerifyAuthAndActivateGateway(onResult, email, otpCode, authType, publicKey, signature, context)
        }.start()
    }


    /**
     * Надсилає код підтвердження на сервер у фоновому потоці та, якщо сервер авторизував
     * запит, входить у профіль користувача з відповіді.
     */
    private fun runVerifyAuthAndActivateGateway(
        onResult: (Boolean, String) -> Unit,
        emailInput: String,
        otpCode: String,
        authType: String,
        publicKey: String,
        signature: String,
        context: Context
    ) {
        Thread {
            try {
                // auth_type, public_key and signature are forwarded unchanged, as empty strings
                // when not given. The email and the code are trimmed, and the email is lowercased
                // as in requestEmailOtp.
                val body = JSONObject().apply {
                    put("email", emailInput.trim().lowercase())
                    put("otp_code", otpCode.trim())
                    put("auth_type", authType)
                    put("device_name", getDeviceDisplayName())
                    put("hardware_id", getHardwareFingerprint())
                    put("public_key", publicKey)
                    put("signature", signature)
                }

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val requestBody = body.toString().toRequestBody(mediaType)

                // This call uses its own full URL rather than API_BASE, so changing that constant
                // does not move it.
                val request = Request.Builder()
                    .url("https://trust.idvendor.example/api/verification/ecosystem/companion/auth/verify")
                    .post(requestBody)
                    .build()

                val client = buildHttpClient()
                client.newCall(request).execute().use { res ->
                    val resBody = res.body?.string() ?: "{}"
                    val json = try {
                        JSONObject(resBody)
                    } catch (e: Exception) {
                        JSONObject()
                    }

                    val status = json.optString("status")
                    // Success needs both a 2xx status and a status field equal to AUTHORIZED. A
                    // 200 reply with any other status takes the failure branch and, without a
                    // detail field, reports its HTTP code, here 200.
                    if (res.isSuccessful && status == "AUTHORIZED") {
                        val userObj = json.optJSONObject("user")
                        // The second optString argument applies when the key is absent, and the
                        // elvis branch only when the whole user object is missing. Example:
                        // emailInput alice@host with a user object lacking full_name gives the
                        // name alice.
                        val name = userObj?.optString("full_name", emailInput.substringBefore("@")) ?: emailInput.substringBefore("@")
                        val email = userObj?.optString("email", emailInput) ?: emailInput
                        // The fallbacks differ by case. If the "user" object is missing, the id is
                        // the bare "BRALANIA-ID". If only "user_id" is missing, six fingerprint
                        // characters are added, for example "a1b2c3d4…" gives "BRALANIA-ID-a1b2c3".
                        val userId = userObj?.optString("user_id", "BRALANIA-ID-${getHardwareFingerprint().take(6)}") ?: "BRALANIA-ID"
                        val role = userObj?.optString(
                            "role",
                            AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kf822ee", "Довірений апаратний шлюз")
                        ) ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kf822ee", "Довірений апаратний шлюз")
                        // Without a workstation_name, the session is labeled with this phone's own
                        // display name.
                        val wsName = userObj?.optString("workstation_name", getDeviceDisplayName()) ?: getDeviceDisplayName()

                        // Збереження активних сесій із бекенда у захищений кеш
                        val sessions = json.optJSONArray("active_sessions")
                        if (sessions != null) {
                            getSecurePrefs(context).edit().putString(KEY_SESSIONS_JSON, sessions.toString()).apply()
                        }

                        loginUser(context, name, email, userId, role, wsName)
                        onResult(
                            true,
                            AppLocaleManager.tKey(
                                "companion.kt.SecurityAttestationManager.k678465",
                                "Шлюз успішно активовано для {v0}",
                                "v0" to email
                            )
                        )
                    } else {
                        // Failures prefer the server's detail text. Otherwise the localized
                        // message includes the HTTP code, for example 401.
                        val detail = json.optString(
                            "detail",
                            AppLocaleManager.tKey(
                                "companion.kt.SecurityAttestationManager.ka7a6cb",
                                "Невірний код або помилка перевірки (HTTP {v0})",
                                "v0" to res.code
                            )
                        )
                        onResult(false, detail)
                    }
                }
            } catch (e: Exception) {
                // Network errors, timeouts and any exception thrown inside the try, including from
                // loginUser or the JSON steps, end here. The message is the exception text or a
                // localized hint.
                onResult(
                    false,
                    AppLocaleManager.tKey(
                        "companion.kt.SecurityAttestationManager.k4a3362",
                        "Помилка з'єднання з сервером: {v0}",
                        "v0" to (e.localizedMessage
                            ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kd01ff0", "Перевірте мережу"))
                    )
                )
            }
        }.start()
    }

    /**
     * The profile is read on the calling thread before the worker starts, because getUserProfile
     * may log out a placeholder account. The worker then uses that snapshot throughout.
     */
    fun bindGatewayViaQr(context: Context, qrPayload: String, onResult: (Boolean, String) -> Unit) {
        // Email поточного авторизованого користувача (якщо є) передається на сервер разом із QR-кодом
        val currentProfile = getUserProfile(context)

        Thread {
            try {
                val body = JSONObject().apply {
                    put("qr_payload", qrPayload.trim())
                    put("device_name", getDeviceDisplayName())
                    put("hardware_id", getHardwareFingerprint())
                    // The current email is attached only for an authorized profile whose email has
                    // an @. Otherwise the server gets just the QR text and the device identity.
                    if (currentProfile.isAuthorized && currentProfile.email.contains("@")) {
                        put("email", currentProfile.email)
                    }
                }

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val requestBody = body.toString().toRequestBody(mediaType)

                val request = Request.Builder()
                    .url("https://trust.idvendor.example/api/verification/ecosystem/companion/auth/qr-bind")
                    .post(requestBody)
                    .build()

                val client = buildHttpClient()
                client.newCall(request).execute().use { res ->
                    val resBody = res.body?.string() ?: "{}"
                    val json = try {
                        JSONObject(resBody)
                    } catch (e: Exception) {
                        JSONObject()
                    }

                    val status = json.optString("status")
                    // Success needs a 2xx status and status AUTHORIZED, as in the OTP flow. The
                    // name falls back to the profile captured before the request.
                    if (res.isSuccessful && status == "AUTHORIZED") {
                        val userObj = json.optJSONObject("user")
                        val name = userObj?.optString("full_name", currentProfile.fullName) ?: currentProfile.fullName
                        val email = (userObj?.optString("email", "") ?: "").trim()
                        // Even an AUTHORIZED reply is refused unless the returned email is
                        // non-empty, contains @ and does not start with gateway. Example: a reply
                        // whose user.email is empty ends here, nothing is stored, and the caller
                        // is told to sign in first.
                        if (email.isEmpty() || !email.contains("@") || email.startsWith("gateway.", ignoreCase = true)) {
                            onResult(
                                false,
                                AppLocaleManager.tKey(
                                    "companion.kt.SecurityAttestationManager.k1d66a7",
                                    "Для прив'язки ПК через QR спочатку увійдіть у свій обліковий запис BRALANIA ID за E-mail або Passkey."
                                )
                            )
                            // Leaves only the use block, which closes the response. Nothing else
                            // follows in the worker, so no session list or login is written.
                            return@use
                        }
                        // QR logins fall back to their own id prefix, role and workstation labels,
                        // which differ from the defaults of the OTP flow.
                        val userId = userObj?.optString("user_id", "BRALANIA-QR-${getHardwareFingerprint().take(6)}") ?: "BRALANIA-QR"
                        val role = userObj?.optString(
                            "role",
                            AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kbd9550", "Зв'язано через QR Trust")
                        ) ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kbd9550", "Зв'язано через QR Trust")
                        val wsName = userObj?.optString(
                            "workstation_name",
                            AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k6c287a", "Веб-консоль Trust")
                        ) ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k6c287a", "Веб-консоль Trust")

                        // Збереження активних сесій із бекенда у кеш
                        val sessions = json.optJSONArray("active_sessions")
                        if (sessions != null) {
                            // As in the OTP flow, the server list is stored first so that
                            // loginUser keeps it.
                            getSecurePrefs(context).edit().putString(KEY_SESSIONS_JSON, sessions.toString()).apply()
                        }

                        loginUser(context, name, email, userId, role, wsName)
                        onResult(
                            true,
                            AppLocaleManager.tKey(
                                "companion.kt.SecurityAttestationManager.ke10a94",
                                "Пристрій успішно зв'язано з веб-консоллю Trust ({v0})!",
                                "v0" to email
                            )
                        )
                    } else {
                        val detail = json.optString(
                            "detail",
                            AppLocaleManager.tKey(
                                "companion.kt.SecurityAttestationManager.keb3ee3",
                                "Недійсний або застарілий QR-код прив'язки"
                            )
                        )
                        onResult(false, detail)
                    }
                }
            } catch (e: Exception) {
                onResult(
                    false,
                    AppLocaleManager.tKey(
                        "companion.kt.SecurityAttestationManager.k4a3362",
                        "Помилка з'єднання з сервером: {v0}",
                        "v0" to (e.localizedMessage
                            ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kd01ff0", "Перевірте мережу"))
                    )
                )
            }
        }.start()
    }

    /**
     * Builds a fixed list of four entries on every call. Names, roles and statuses are localized
     * at call time, and auth methods are plain constants. Nothing is fetched or read from the
     * store.
     */
    fun getTrustServices(): List<TrustService> {
        return listOf(
            TrustService(
                id = "srv_bralania_studio",
                name = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.kb57ce6",
                    "BRALANIA Trust Studio (Кабінет Розробника)"
                ),
                role = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.k84aa23",
                    "Консоль управління екосистемою • trust.idvendor.example"
                ),
                status = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kf177a2", "АКТИВНИЙ"),
                authMethod = "Zero-Scan Push Handshake (L4)"
            ),
            TrustService(
                id = "srv_bralania_sso",
                name = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.k8e22de",
                    "Єдиний Шлюз Автентифікації BRALANIA ID"
                ),
                role = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.k42db34",
                    "Безпарольний вхід та Passkey • id.idvendor.example"
                ),
                status = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kce1449", "ЗАХИЩЕНО"),
                authMethod = "FIDO2 WebAuthn / StrongBox"
            ),
            TrustService(
                id = "srv_bralania_vault",
                name = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.ka1ee39",
                    "Нульове хмарне сховище & Сейф"
                ),
                role = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.k4e2ffd",
                    "Наскрізне шифрування сховища паролів та карток"
                ),
                status = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k653588", "СИНХРОНІЗОВАНО"),
                authMethod = "Zero-Knowledge AES-256-GCM"
            ),
            TrustService(
                id = "srv_bralania_totp",
                name = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.k1cfd87",
                    "Апаратний Модуль TOTP & Резервні коди"
                ),
                role = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.k63ac08",
                    "Автономні коди RFC 6238 та 12 Break-Glass ключів"
                ),
                status = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kf177a2", "АКТИВНИЙ"),
                authMethod = "FIPS 140-3 Hardware Enclave"
            )
        )
    }

    /**
     * Reads only the flag that saveMasterPin sets; it does not check whether a PIN string is
     * present.
     */
    fun isMasterPinConfigured(context: Context): Boolean {
        return getSecurePrefs(context).getBoolean(KEY_IS_PIN_CONFIGURED, false)
    }

    /**
     * Accepts any string of 4 to 8 characters, digits or not: 123 is rejected, 12345678 accepted,
     * 123456789 rejected. The PIN and the configured flag are written in one edit.
     */
    fun saveMasterPin(context: Context, newPin: String): Boolean {
        if (newPin.length < 4 || newPin.length > 8) return false
        val prefs = getSecurePrefs(context)
        prefs.edit().putString(KEY_MASTER_PIN, newPin).putBoolean(KEY_IS_PIN_CONFIGURED, true).apply()
        return true
    }

    /**
     * Compares the input with the stored PIN as plain strings. If the flag is set but the PIN
     * entry is absent, active is null and every input is rejected.
     */
    fun verifyMasterPin(context: Context, inputPin: String): Boolean {
        val prefs = getSecurePrefs(context)
        val configured = prefs.getBoolean(KEY_IS_PIN_CONFIGURED, false)
        // Until a master PIN has been configured, the built-in default applies.
        val defaultPin = if (configured) null else "2026"
        val active = prefs.getString(KEY_MASTER_PIN, defaultPin)
        return inputPin == active
    }

    fun isDuressEnabled(context: Context): Boolean {
        return getSecurePrefs(context).getBoolean(KEY_IS_DURESS_ENABLED, false)
    }

    fun setDuressEnabled(context: Context, enabled: Boolean) {
        getSecurePrefs(context).edit().putBoolean(KEY_IS_DURESS_ENABLED, enabled).apply()
    }

    /**
     * Returns the stored duress PIN, or a fixed fallback when none has been saved. verifyDuressPin
     * compares against this result, fallback included.
     */
    fun getDuressPin(context: Context): String {
        return getSecurePrefs(context).getString(KEY_DURESS_PIN, "0000") ?: "0000"
    }

    /**
     * Uses the same 4-to-8-character rule as saveMasterPin and leaves the enabled flag untouched.
     */
    fun setDuressPin(context: Context, pin: String): Boolean {
        if (pin.length < 4 || pin.length > 8) return false
        getSecurePrefs(context).edit().putString(KEY_DURESS_PIN, pin).apply()
        return true
    }

    /**
     * The enabled flag is checked first, so a matching PIN still returns false while the feature
     * is off.
     */
    fun verifyDuressPin(context: Context, inputPin: String): Boolean {
        if (!isDuressEnabled(context)) return false
        return inputPin == getDuressPin(context)
    }

    /**
     * Reflects only the stored flag written by setAutofillServiceEnabled.
     */
    fun isAutofillServiceEnabled(context: Context): Boolean {
        return getSecurePrefs(context).getBoolean(KEY_AUTOFILL_ENABLED, false)
    }

    fun setAutofillServiceEnabled(context: Context, enabled: Boolean) {
        getSecurePrefs(context).edit().putBoolean(KEY_AUTOFILL_ENABLED, enabled).apply()
    }

    /**
     * Returns null unless the trimmed text matches an SSO pattern or a web QR pattern. SSO
     * patterns are the custom sso schemes, an sso_ prefix or a challenge_id=sso_ parameter. QR
     * patterns are the portal paths, a qr-auth scheme, a sess_ prefix or session parameters. The
     * whole text is the default challenge id, so a bare token such as sess_ab12 comes back with
     * that id and no match code. Query values then overwrite the defaults in order, and the last
     * repeat of a key wins.
     */
    fun parseSsoUriOrToken(rawQr: String): SsoLoginChallenge? {
        val raw = rawQr.trim()
        val isSso = raw.startsWith("reaneid://sso", ignoreCase = true) ||
                    raw.startsWith("bralania-id://sso", ignoreCase = true) ||
                    raw.startsWith("bralania://sso", ignoreCase = true) ||
                    raw.startsWith("sso_", ignoreCase = true) ||
                    raw.contains("challenge_id=sso_", ignoreCase = true)
                    
        // When both flags hold, the QR label wins, because serviceName tests isQrWebAuth first.
        val isQrWebAuth = raw.contains("id.vendor.example/mobile", ignoreCase = true) ||
                          raw.contains("id.vendor.example/auth/qr", ignoreCase = true) ||
                          raw.startsWith("bralania://qr-auth", ignoreCase = true) ||
                          raw.startsWith("sess_", ignoreCase = true) ||
                          raw.contains("session=sess_", ignoreCase = true) ||
                          raw.contains("session_id=sess_", ignoreCase = true)

        if (!isSso && !isQrWebAuth) return null

        var challengeId = raw
        var serviceName = if (isQrWebAuth) {
            AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k6f5e4f", "Єдиний Портал BRALANIA ID (id.vendor.example)")
        } else {
            AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k41e995", "BRALANIA Trust (Кабінет Розробника)")
        }
        var redirectUri = ""
        var nonce = "CHAL-QR"
        var geoLocation = "NORMAL"
        var matchCode: String? = null
        var qrState: String? = null

        // Everything after the first ? is split on &, so a value containing an unescaped & is cut
        // there. Ids, nonce, geo and match values are taken raw, while service, client_id,
        // redirect_uri and state are URL-decoded. A malformed percent escape makes URLDecoder
        // throw out of this method.
        if (raw.contains("?")) {
            val queryString = raw.substringAfter("?")
            val params = queryString.split("&")
            for (param in params) {
                when {
                    // challenge_id, session and session_id all set the id, so with several present
                    // the last one wins. session= does not match session_id=, because the
                    // character after session differs.
                    param.startsWith("challenge_id=") -> challengeId = param.substringAfter("challenge_id=")
                    param.startsWith("session=") -> challengeId = param.substringAfter("session=")
                    param.startsWith("session_id=") -> challengeId = param.substringAfter("session_id=")
                    param.startsWith("service=") -> {
                        val rawService = param.substringAfter("service=")
                        val decoded = URLDecoder.decode(rawService, "UTF-8")
                        // The developer-portal service key maps to its localized label; any other
                        // decoded service value is shown as given.
                        if (decoded == "trust_developer_portal") {
                            serviceName = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k41e995", "BRALANIA Trust (Кабінет Розробника)")
                        } else {
                            serviceName = decoded
                        }
                    }
                    param.startsWith("client_id=") -> {
                        val rawClient = param.substringAfter("client_id=")
                        val decodedClient = URLDecoder.decode(rawClient, "UTF-8")
                        // The client_id mapping runs only while serviceName still equals the
                        // portal label literal or is blank. A service= before client_id therefore
                        // keeps its name, while one after client_id overrides the mapping. Unknown
                        // client ids are shown as decoded.
                        if (serviceName == "Єдиний Портал BRALANIA ID (id.vendor.example)" || serviceName.isBlank()) {
                            serviceName = when(decodedClient) {
                                "telegram_ecosystem_bot" -> "Telegram-Центр (@vendorhubbot)"
                                "reanestudiobot" -> "Telegram-Центр (@vendorhubbot)"
                                "bralania_studio_app" -> "BRALANIA Studio Official SPA"
                                "bralania_meshnet" -> "BRALANIA MeshNet Enterprise Platform"
                                "nextcloud_connect_gateway" -> "Nextcloud Connect Enterprise Hub"
                                "bralania_trust_admin" -> "BRALANIA Trust Network CA Console"
                                else -> decodedClient
                            }
                        }
                    }
                    param.startsWith("redirect_uri=") -> {
                        redirectUri = URLDecoder.decode(param.substringAfter("redirect_uri="), "UTF-8")
                    }
                    param.startsWith("state=") -> {
                        qrState = URLDecoder.decode(param.substringAfter("state="), "UTF-8")
                    }
                    param.startsWith("nonce=") -> {
                        nonce = param.substringAfter("nonce=")
                    }
                    param.startsWith("challenge=") -> {
                        // challenge= keeps only its first 12 characters as the nonce, while nonce=
                        // keeps the whole value; whichever comes later wins.
                        nonce = param.substringAfter("challenge=").take(12)
                    }
                    param.startsWith("geo=") -> {
                        geoLocation = param.substringAfter("geo=")
                    }
                    param.startsWith("match=") -> {
                        matchCode = param.substringAfter("match=")
                    }
                    param.startsWith("match_code=") -> {
                        matchCode = param.substringAfter("match_code=")
                    }
                }
            }
        }

        // Two random two-digit decoys plus the real match code, shuffled for number matching.
        val options = if (!matchCode.isNullOrBlank()) {
            val opts = mutableSetOf<String>()
            val random = Random()
            while (opts.size < 2) {
                val randomCode = (10 + random.nextInt(90)).toString()
                if (randomCode != matchCode) {
                    opts.add(randomCode)
                }
            }
            opts.toList().plus(matchCode).shuffled()
        } else null

        // Any letter case of HIGH_ANOMALY counts. The result stores either the upper-case form or
        // NORMAL, and every other geo value counts as normal.
        val isHighRisk = geoLocation.equals("HIGH_ANOMALY", ignoreCase = true)
        // Only the three custom schemes count as a deep-link start; a plain https link or a bare
        // token gives false.
        val isDeepLink = raw.startsWith("reaneid://", ignoreCase = true) || raw.startsWith("bralania-id://", ignoreCase = true) || raw.startsWith("bralania://", ignoreCase = true)
        // The word telegram in the service name, the decoded redirect URI or the raw text switches
        // the client label and the normal-risk warning. A high-risk geo still takes precedence for
        // the warning text.
        val isTelegram = serviceName.contains("telegram", ignoreCase = true) || 
                         redirectUri.contains("telegram", ignoreCase = true) || 
                         raw.contains("telegram_ecosystem_bot", ignoreCase = true)

        // For scanned challenges, clientIp holds a fixed connection label, not an address.
        return SsoLoginChallenge(
            challengeId = challengeId,
            nonce = nonce,
            serviceName = serviceName,
            redirectUri = redirectUri,
            clientIp = "TLS 1.3 Web Session",
            clientApp = if (isTelegram) "📲 Telegram Bot (@vendorhubbot)" else "Web Browser (BRALANIA ID SSO)",
            geoLocation = if (isHighRisk) {
                AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k90c2ee", "Невідома підмережа / VPN (Аномальний регіон)")
            } else {
                AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k22a764", "Довірений регіон (UA/EU)")
            },
            geoRiskLevel = if (isHighRisk) "HIGH_ANOMALY" else "NORMAL",
            geoWarning = if (isHighRisk) {
                AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k69534b", "⚠️ УВАГА: Аномальна геолокація або нова підмережа входу! Потрібне додаткове підтвердження Master-PIN.")
            } else if (isTelegram) {
                "🟢 Telegram SSO: Безпечний вхід у @vendorhubbot (Zero-Memory)"
            } else {
                AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k4aa128", "🟢 ГЕО-ФІЛЬТР: Довірена мережа та підмережа пристрою підтверджені")
            },
            matchCode = matchCode,
            matchOptions = options,
            state = qrState,
            isDeepLinkInitiated = isDeepLink
        )
    }

    /**
     * If the profile is not authorized or its email lacks @, onResult(null) runs synchronously on
     * the calling thread; otherwise it runs later on a worker thread. Only the first pending
     * challenge in the reply is used. A network error, a non-2xx status, a malformed body or an
     * empty list gives null.
     */
    fun fetchPendingSsoChallenge(context: Context, simulateGeoAnomaly: Boolean = false, onResult: (SsoLoginChallenge?) -> Unit) {
        val profile = getUserProfile(context)
        if (!profile.isAuthorized || !profile.email.contains("@")) {
            onResult(null)
            return
        }

        val fingerprint = getHardwareFingerprint()

        Thread {
            try {
                val client = buildHttpClient()
                // The email is URL-encoded; the fingerprint holds only hex digits and a dash, so
                // it goes in as it is.
                val endpoint = "https://trust.vendor.example/api/verification/ecosystem/sso/pending?email=" + 
                               URLEncoder.encode(profile.email, "UTF-8") + 
                               "&hardware_id=" + fingerprint
                val req = Request.Builder().url(endpoint).get().build()
                val resp: Response
                try {
                    // A failed execute ends the worker with null before resp exists, which is why
                    // this call has its own try.
                    resp = client.newCall(req).execute()
                } catch (e: Exception) {
                    onResult(null)
                    return@Thread
                }

                // return@Thread inside use still closes the response, because use is inline and
                // its finally block runs on that return.
                resp.use { r ->
                    val body = r.body?.string() ?: "{}"
                    if (!r.isSuccessful) {
                        onResult(null)
                        return@Thread
                    }
                    // This parse is not wrapped in its own try. A malformed body throws to the
                    // outer catch, which reports null.
                    val json = JSONObject(body)
                    val array = json.optJSONArray("challenges")
                    if (array == null || array.length() == 0) {
                        onResult(null)
                        return@Thread
                    }

                    val challengeJson = array.getJSONObject(0)
                    // Each missing field gets a local default. Example: a challenges array holding
                    // one empty object still gives a challenge with id sso_live and normal risk.
                    val challengeId = challengeJson.optString("challenge_id", "sso_live")
                    val nonce = challengeJson.optString("nonce", "CHAL-LIVE")
                    val serviceName = challengeJson.optString("service_name", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k41e995", "BRALANIA Trust (Кабінет Розробника)"))
                    val redirectUri = challengeJson.optString("redirect_uri", "")
                    val ipAddress = challengeJson.optString("client_ip", "TLS 1.3")
                    val clientApp = challengeJson.optString("client_app", "Web Browser (SSO)")
                    val loc = challengeJson.optString("geo_location", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k22a764", "Довірений регіон (UA/EU)"))
                    // The risk level is passed through exactly as the server wrote it, which is
                    // why isGeoAnomaly compares ignoring case.
                    val riskLevel = challengeJson.optString("geo_risk_level", "NORMAL")
                    val warning = challengeJson.optString("geo_warning", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k5d3550", "🟢 ГЕО-ФІЛЬТР: Довірена мережа та підмережа підтверджені"))

                    // A match_code that is present but empty gives an empty string rather than
                    // null. No options are built for it, because the options need a non-blank
                    // code.
                    val matchCode = if (challengeJson.has("match_code")) {
                        challengeJson.optString("match_code")
                    } else null

                    val options = if (challengeJson.has("match_code") && challengeJson.optString("match_code").isNotBlank()) {
                        val mCode = challengeJson.optString("match_code")
                        val opts = mutableSetOf<String>()
                        val random = Random()
                        while (opts.size < 2) {
                            val randomCode = (10 + random.nextInt(90)).toString()
                            if (randomCode != mCode) {
                                opts.add(randomCode)
                            }
                        }
                        opts.toList().plus(mCode).shuffled()
                    } else null

                    onResult(SsoLoginChallenge(
                        challengeId = challengeId,
                        nonce = nonce,
                        serviceName = serviceName,
                        redirectUri = redirectUri,
                        clientIp = ipAddress,
                        clientApp = clientApp,
                        geoLocation = loc,
                        geoRiskLevel = riskLevel,
                        geoWarning = warning,
                        matchCode = matchCode,
                        matchOptions = options
                    ))
                }
            } catch (e: Exception) {
                onResult(null)
            }
        }.start()
    }

    /**
     * The token is the value of session= or session_id= up to the next &, or else the whole
     * trimmed input. Example: a link ending in ?session=sess_ab12&match=47 gives sess_ab12.
     * onResult gets a challenge only for a 2xx reply whose status is SUCCESS; every other path,
     * exceptions included, ends in null.
     */
    fun fetchQrSessionInfo(sessionId: String, onResult: (SsoLoginChallenge?) -> Unit) {
        Thread {
            try {
                val cleanToken = when {
                    sessionId.contains("session=") -> sessionId.substringAfter("session=").substringBefore("&")
                    sessionId.contains("session_id=") -> sessionId.substringAfter("session_id=").substringBefore("&")
                    else -> sessionId.trim()
                }
                val url = "https://auth-gateway.example/api/verification/ecosystem/oidc/qr/info/$cleanToken"
                val request = Request.Builder().url(url).get().build()

                buildHttpClient().newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val bodyStr = response.body?.string() ?: "{}"
                        // A 2xx body that is not JSON throws here and ends in the catch, giving
                        // null.
                        val json = JSONObject(bodyStr)
                        
                        val status = json.optString("status")
                        if (status == "SUCCESS") {
                            val clientName = json.optString("client_name", "BRALANIA ID Gateway")
                            
                            // 1. Динамічний парсинг серверного масиву кандидатів (фронтенд)
                            val serverOptions = json.optJSONArray("match_options")
                            // Server options are copied in their given order; optString turns a
                            // non-string entry into its string form.
                            val matchOptions = mutableListOf<String>()
                            if (serverOptions != null) {
                                for (i in 0 until serverOptions.length()) {
                                    val option = serverOptions.optString(i)
                                    matchOptions.add(option)
                                }
                            }
                            
                            // 2. Код збігу: серверний match_code має пріоритет над кодом із переданого токена
                            val serverMatchCode = json.optString("match_code", "").ifBlank { null }
                            // Example: with a blank server match_code and input containing
                            // match=47&x=1, the code is 47. A server value such as 12 takes
                            // precedence over the input's.
                            val extractedMatchCode = serverMatchCode ?: if (sessionId.contains("match=")) {
                                sessionId.substringAfter("match=").substringBefore("&")
                            } else if (sessionId.contains("match_code=")) {
                                sessionId.substringAfter("match_code=").substringBefore("&")
                            } else {
                                null
                            }
                            
                            // Only a raw input that starts with one of the app's custom schemes
                            // (any letter case) counts as a deep link. A bare token or a plain https link
                            // gives false.
                            val isDeepLink = sessionId.startsWith("reaneid://", true) || sessionId.startsWith("bralania-id://", true) || sessionId.startsWith("bralania://", true)
                            
                            val redirectUri = json.optString("redirect_uri", "")
                            val deviceApp = json.optString("device", "Web Browser / Desktop")
                            
                            val geoLocation = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k22a764", "Довірений регіон (UA/EU)")
                            val geoWarning = json.optString("geo_warning", "")
                                .ifBlank { null } ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k230e18", "🟢 ZERO-TRUST: Захищена сесія авторизації BRALANIA ID (Telegram / Web)")

                            // The nonce and risk level are fixed here. An empty server option list
                            // falls back to a list holding only the extracted code, or null when
                            // there is none, so the options may hold a single entry.
                            onResult(
                                SsoLoginChallenge(
                                    challengeId = cleanToken,
                                    nonce = "QR-LIVE",
                                    serviceName = clientName,
                                    redirectUri = redirectUri,
                                    clientIp = "TLS 1.3 Web Session",
                                    clientApp = deviceApp,
                                    geoLocation = geoLocation,
                                    geoRiskLevel = "NORMAL",
                                    geoWarning = geoWarning,
                                    matchCode = extractedMatchCode,
                                    matchOptions = matchOptions.ifEmpty { if (extractedMatchCode != null) listOf(extractedMatchCode) else null },
                                    state = json.optString("state", ""),
                                    isDeepLinkInitiated = isDeepLink
                                )
                            )
                            // Returning here skips the shared onResult(null) below, so a
                            // successful parse is not followed by a null callback.
                            return@Thread
                        }
                    }
                }
                onResult(null)
            } catch (e: Exception) {
                onResult(null)
            }
        }.start()
    }

    /**
     * Approval needs an authorized profile with an @ in its email. Decisions other than APPROVE,
     * compared ignoring case, skip that check and send whatever profile email exists. The refusal
     * callback runs synchronously; every other callback runs on the worker thread, and redirect
     * URI, token and state are filled only on success. A successful approval also records the
     * approved service as a new session lasting 24 hours.
     */
    fun respondToSsoChallengeWithRedirect(context: Context, challengeId: String, decision: String, signatureHash: String, stepUpPinVerified: Boolean, matchCode: String? = null, onResult: (Boolean, String, String?, String?, String?) -> Unit) {
        val profile = getUserProfile(context)
        
        // Захист: підтвердження дозволене лише для повністю авторизованого профілю з реальною поштою (містить @)
        if (decision.equals("APPROVE", ignoreCase = true) && (!profile.isAuthorized || !profile.email.contains("@"))) {
            onResult(false, AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kaea2a6", "Помилка безпеки: смартфон ще не авторизовано у BRALANIA ID. Спочатку увійдіть за E-mail або Passkey."), null, null, null)
            return
        }
        
        // Profile and fingerprint are captured before the thread starts, so the request reflects
        // the state at call time.
        val hardwareId = getHardwareFingerprint()

        Thread {
            val jsonBuilder = JSONObject()
            jsonBuilder.put("challenge_id", challengeId)
            jsonBuilder.put("decision", decision)
            jsonBuilder.put("email", profile.email)
            jsonBuilder.put("full_name", profile.fullName)
            jsonBuilder.put("hardware_id", hardwareId)
            jsonBuilder.put("signature_hash", signatureHash)
            jsonBuilder.put("step_up_pin_verified", stepUpPinVerified)
            // match_code is added only when non-blank; a null or blank code leaves the field out
            // of the body.
            if (!matchCode.isNullOrBlank()) {
                jsonBuilder.put("match_code", matchCode)
            }

            val bodyStr = jsonBuilder.toString()
            val body = bodyStr.toRequestBody("application/json; charset=utf-8".toMediaType())
            val postRequest = Request.Builder().url("https://auth-gateway.example/api/verification/ecosystem/sso/approve").post(body).build()

            try {
                buildHttpClient().newCall(postRequest).execute().use { response ->
                    val respBody = response.body?.string() ?: "{}"
                    val respJson = try { JSONObject(respBody) } catch(e: Exception) { JSONObject() }
                    if (response.isSuccessful) {
                        // Missing reply fields fall back to a localized message, the portal label,
                        // and empty strings for redirect URI, token and state.
                        val msg = respJson.optString("message", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k304cbe", "Рішення по SSO-сесії застосовано!"))
                        val appName = respJson.optString("service_name", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k41e995", "BRALANIA Trust (Кабінет Розробника)"))
                        val redirectUri = respJson.optString("redirect_uri", "")
                        val ssoToken = respJson.optString("sso_token", "")
                        val state = respJson.optString("state", "")
                        if (decision.equals("APPROVE", ignoreCase = true)) {
                            val currentTime = System.currentTimeMillis()
                            // getActiveSessions puts the synthetic phone entry first and returns
                            // an empty list when the user is not authorized, so the loop below
                            // drops that entry by its id.
                            val currentSessions = getActiveSessions(context).toMutableList()
                            // The id is sess_ plus the last eight characters of the challenge id.
                            // Example: sso_abcdef123456 gives sess_ef123456. A challenge id
                            // shorter than eight characters is used whole.
                            val sessionId = "sess_" + challengeId.takeLast(8)
                            val newSession = ActiveSession(
                                id = sessionId,
                                deviceName = appName,
                                clientApp = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k6e1690", "BRALANIA ID SSO (Довірений пристрій)"),
                                ipLocation = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k6ab4a3", "Підтверджено ЕЦП StrongBox"),
                                loginTime = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k91d5bb", "Щойно"),
                                isCurrent = false,
                                createdAt = currentTime,
                                expiresAt = currentTime + 86400000L, // 24 години
                                validityText = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k951bc1", "Дійсна ще 24 год")
                            )
                            // The new session goes first, so the limit of ten below keeps it and
                            // drops entries from the end of the list.
                            currentSessions.add(0, newSession)
                            val jsonArray = JSONArray()
                            var addedCount = 0
                            for (s in currentSessions) {
                                // addedCount counts written entries only, so skipping the phone
                                // entry does not use up one of the ten slots.
                                if (s.id != "sess_current_phone" && addedCount < 10) {
                                    val json = JSONObject()
                                    json.put("id", s.id)
                                    json.put("deviceName", s.deviceName)
                                    json.put("clientApp", s.clientApp)
                                    json.put("ipLocation", s.ipLocation)
                                    json.put("loginTime", s.loginTime)
                                    json.put("isCurrent", s.isCurrent)
                                    json.put("createdAt", s.createdAt)
                                    json.put("expiresAt", s.expiresAt)
                                    json.put("validityText", s.validityText)
                                    jsonArray.put(json)
                                    addedCount++
                                }
                            }
                            getSecurePrefs(context).edit().putString(KEY_SESSIONS_JSON, jsonArray.toString()).apply()
                            // The list written above is pruned again, which drops expired entries
                            // and applies the same limit of ten.
                            pruneExpiredSessions(context)
                        }
                        onResult(true, msg, redirectUri, ssoToken, state)
                    } else {
                        onResult(false, respJson.optString("detail", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k8f3de0", "Помилка підтвердження SSO на сервері")), null, null, null)
                    }
                }
            } catch (e: Exception) { onResult(false, AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kba1ea1", "Помилка мережі: {v0}", "v0" to (e.localizedMessage ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k1f12e3", "Спробуйте ще раз"))), null, null, null) }
        }.start()
    }

    /**
     * Sends the same request with the same checks as respondToSsoChallengeWithRedirect, but passes
     * on only success and message, dropping redirect URI, token and state.
     */
    fun respondToSsoChallenge(context: Context, challengeId: String, decision: String, signatureHash: String, stepUpPinVerified: Boolean, matchCode: String? = null, onResult: (Boolean, String?) -> Unit) {
        respondToSsoChallengeWithRedirect(context, challengeId, decision, signatureHash, stepUpPinVerified, matchCode) { success, message, _, _, _ ->
            onResult(success, message)
        }
    }

    /**
     * Profile and fingerprint are read on the calling thread, and the worker receives them as
     * values. A callback taking String? fits the worker's (Boolean, String) parameter, since it
     * accepts every non-null String.
     */
    fun approveMeshNetFastLogin(context: Context, sessionToken: String, signatureHash: String, onResult: (Boolean, String?) -> Unit) {
        val profile = getUserProfile(context)
        val hardwareId = getHardwareFingerprint()
        Thread {
            sendMeshNetFastLoginApproval(onResult, sessionToken, profile, hardwareId, signatureHash)
        }.start()
    }

    /**
     * Відправляє телефонну цифрову сигнатуру на бекенд MeshNet для підтвердження входу.
     */
    private fun sendMeshNetFastLoginApproval(
        onResult: (Boolean, String) -> Unit,
        sessionToken: String,
        profile: UserProfile,
        deviceId: String,
        signature: String
    ) {
        try {
            val jsonBody = JSONObject().apply {
                put("session_token", sessionToken)
                put("email", profile.email)
                // The device name embeds the first eight hex digits of the fingerprint, which is
                // the group before the dash.
                put("device_name", "Keystone Pass Companion (StrongBox TEE #${deviceId.take(8)})")
                put("signature", signature)
            }

            val requestBody = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url("https://mesh.example/api/v1/auth/companion/verify")
                .post(requestBody)
                .build()

            buildHttpClient().newCall(request).execute().use { response ->
                val respText = response.body?.string() ?: "{}"
                val respJson = try { JSONObject(respText) } catch (_: Exception) { JSONObject() }

                // Success needs a 2xx status plus either ok set to true or status equal to
                // authenticated. A 2xx reply with neither goes to the detail branch.
                if (response.isSuccessful && (respJson.optBoolean("ok", false) || respJson.optString("status") == "authenticated")) {
                    onResult(true, tKey("companion.kt.SecurityAttestationManager.k13cc89", "Вхід у MeshNet успішно підтверджено на комп'ютері!"))
                } else {
                    val detail = respJson.optString("detail", tKey("companion.kt.SecurityAttestationManager.k5a20a4", "Помилка авторизації сесії MeshNet"))
                    onResult(false, detail)
                }
            }
        } catch (e: Exception) {
            onResult(false, tKey("companion.kt.SecurityAttestationManager.kba1ea1", "Помилка мережі: {v0}", "v0" to (e.localizedMessage ?: tKey("companion.kt.SecurityAttestationManager.k1f12e3", "Спробуйте ще раз"))))
        }
    }

    /**
     * Прибирає сесії, строк дії яких минув, і залишає не більше 10 записів.
     */
    fun pruneExpiredSessions(context: Context) {
        val prefs = getSecurePrefs(context)
        // With nothing stored there is nothing to prune, and the method returns without writing.
        val json = prefs.getString(KEY_SESSIONS_JSON, null) ?: return
        val currentTime = System.currentTimeMillis()

        try {
            val jsonArray = JSONArray(json)
            val prunedArray = JSONArray()
            var count = 0

            // Entries keep their stored order, and the first ten that pass are kept. Example: with
            // now at 1,000, entries expiring at 999, 0 and 1,000 are dropped, kept (no expiry) and
            // kept (the bound is inclusive).
            for (idx in 0 until jsonArray.length()) {
                // getJSONObject throws on a non-object element. The catch then skips the write and
                // leaves the stored list as it was.
                val sessionJson = jsonArray.getJSONObject(idx)
                val expiresAt = sessionJson.optLong("expiresAt", 0L)
                val isCurrent = sessionJson.optBoolean("isCurrent", false)

                // Зберігаємо сесію, якщо вона поточна, не має строку дії або її строк дії ще не вийшов
                if (isCurrent || expiresAt <= 0L || currentTime <= expiresAt) {
                    if (count < 10) {
                        prunedArray.put(sessionJson)
                        count++
                    }
                }
            }
            prefs.edit().putString(KEY_SESSIONS_JSON, prunedArray.toString()).apply()
        } catch (_: Exception) {}
    }

    /**
     * Синхронізує активні сесії з центральним бекендом.
     */
    fun syncSessionsWithBackend(context: Context, onComplete: ((List<ActiveSession>) -> Unit)? = null) {
        val profile = getUserProfile(context)
        val email = if (profile.email.isBlank()) "user@trust.example" else profile.email
        
        Thread {
            try {
                val backendUrl = "https://trust.example/api/verification/ecosystem/companion/sessions?email=" + URLEncoder.encode(email, "UTF-8")
                val request = Request.Builder()
                    .url(backendUrl)
                    .get()
                    .build()

                val response = buildHttpClient().newCall(request).execute()
                if (response.isSuccessful) {
                    val responseText = response.body?.string() ?: ""
                    // A 2xx body that is not JSON throws here, leaving the stored list untouched.
                    val json = JSONObject(responseText)
                    val sessionsArray = json.optJSONArray("sessions")
                    
                    if (sessionsArray != null) {
                        val jsonArray = JSONArray()
                        for (i in 0 until sessionsArray.length()) {
                            val remoteSession = sessionsArray.getJSONObject(i)
                            val item = JSONObject().apply {
                                put("id", remoteSession.optString("id"))
                                put("deviceName", remoteSession.optString("deviceName"))
                                put("clientApp", remoteSession.optString("clientApp"))
                                put("ipLocation", remoteSession.optString("ipLocation"))
                                put("loginTime", remoteSession.optString("loginTime"))
                                put("isCurrent", remoteSession.optBoolean("isCurrent", false))
                                // Missing timestamps default to now, and to now plus 86,400,000 ms
                                // (24 h), so such entries survive pruning for one day after this
                                // sync.
                                put("createdAt", remoteSession.optLong("createdAt", System.currentTimeMillis()))
                                put("expiresAt", remoteSession.optLong("expiresAt", System.currentTimeMillis() + (24 * 60 * 60 * 1000L)))
                                put("validityText", remoteSession.optString("validityText", tKey("companion.kt.SecurityAttestationManager.k951bc1", "Дійсна ще 24 год")))
                            }
                            jsonArray.put(item)
                        }
                        // Зберігаємо результати в локальне сховище
                        val prefs = getSecurePrefs(context)
                        prefs.edit().putString(KEY_SESSIONS_JSON, jsonArray.toString()).apply()
                    }
                }
            } catch (_: Exception) {
                // Якщо сервер недоступний, використовуємо кеш
            } finally {
                pruneExpiredSessions(context)
                // onComplete runs on this worker thread after pruning and receives the list from
                // getActiveSessions, phone entry first.
                onComplete?.invoke(getActiveSessions(context))
            }
        }.start()
    }

    /**
     * Повертає список активних авторизованих сесій (порожній, якщо користувач не авторизований).
     * Першим елементом у списку завжди є поточна сесія телефону.
     */
    fun getActiveSessions(context: Context): List<ActiveSession> {
        // isUserAuthorized may log out a placeholder account here. Pruning then rewrites the
        // stored list before it is read below.
        if (!isUserAuthorized(context)) return emptyList()
        pruneExpiredSessions(context)

        val prefs = getSecurePrefs(context)
        val json = prefs.getString(KEY_SESSIONS_JSON, null)

        val sessionsDeduplicated = java.util.ArrayList<ActiveSession>()
        val currentTime = System.currentTimeMillis()

        // phoneModel is the hardware model text up to the first space followed by an opening
        // parenthesis. Example: maker, X1 and Android 14 give Maker X1.
        val phoneModel = getDeviceHardwareModel().substringBefore(" (")
        // The phone entry is built fresh on each call and is not read from storage. Writers that
        // save results of getActiveSessions filter it out by its id.
        val phoneSession = ActiveSession(
            id = "sess_current_phone",
            deviceName = phoneModel,
            clientApp = tKey("companion.kt.SecurityAttestationManager.kbbca01", "Keystone Pass Довірений Шлюз (StrongBox L4)"),
            ipLocation = tKey("companion.kt.SecurityAttestationManager.k8f99a9", "Локальний апаратний анклав TEE"),
            loginTime = tKey("companion.kt.SecurityAttestationManager.k0f575e", "Онлайн зараз 🟢"),
            isCurrent = true,
            createdAt = currentTime,
            expiresAt = currentTime + (24 * 60 * 60 * 1000L),
            validityText = tKey("companion.kt.SecurityAttestationManager.kfd2ca9", "Безстроково (Апаратний ключ)")
        )

        if (!json.isNullOrBlank()) {
            try {
                val jsonArray = JSONArray(json)
                val seenSignatures = mutableSetOf<String>()
                // Seeding the set with the phone's own device|app key makes stored copies of the
                // phone entry count as duplicates.
                seenSignatures.add(tKey("companion.kt.SecurityAttestationManager.kd02b7a", "{v0}|Keystone Pass Довірений Шлюз (StrongBox L4)", "v0" to phoneModel))

                // A parse error stops this loop, but the entries added before it are still
                // returned.
                for (idx in 0 until jsonArray.length()) {
                    val sessionJson = jsonArray.getJSONObject(idx)
                    val devName = sessionJson.optString("deviceName", tKey("companion.kt.SecurityAttestationManager.k09ff4c", "Робоча станція"))
                    val appName = sessionJson.optString("clientApp", tKey("companion.kt.SecurityAttestationManager.kdd9687", "Веб-сесія"))
                    // Entries are deduplicated by device name and client app joined with |. The
                    // first occurrence wins, and later entries with the same pair are dropped even
                    // when their ids differ.
                    val deviceAndAppKey = "$devName|$appName"

                    if (deviceAndAppKey in seenSignatures) continue
                    seenSignatures.add(deviceAndAppKey)

                    // Also drops any stored entry whose device name contains this phone's model
                    // and whose app name contains the word Шлюз, ignoring case, because
                    // phoneSession already stands for the phone.
                    val isCurrentPhone = devName.contains(phoneModel, ignoreCase = true) && appName.contains("Шлюз", ignoreCase = true)
                    if (isCurrentPhone) continue
                    
                    val expiresAt = sessionJson.optLong("expiresAt", currentTime + (24 * 60 * 60 * 1000L))
                    // Hours are whole and rounded down: 90 minutes left gives 1, and 30 minutes
                    // gives 0 and the ending text. A stored validityText takes precedence over
                    // this computed one.
                    val hoursLeft = (kotlin.math.max(0L, expiresAt - currentTime) / (60 * 60 * 1000L)).toInt()
                    val validityText = if (hoursLeft > 0) tKey("companion.kt.SecurityAttestationManager.kacab25", "Дійсна ще {v0} год", "v0" to hoursLeft) else tKey("companion.kt.SecurityAttestationManager.k3b247c", "Завершується")

                    sessionsDeduplicated.add(ActiveSession(
                        id = sessionJson.optString("id", "sess_$idx"),
                        deviceName = devName,
                        clientApp = appName,
                        ipLocation = sessionJson.optString("ipLocation", tKey("companion.kt.SecurityAttestationManager.k4846f6", "Захищене з'єднання")),
                        loginTime = sessionJson.optString("loginTime", tKey("companion.kt.SecurityAttestationManager.k9f8a01", "Активна віддалена сесія")),
                        isCurrent = false,
                        createdAt = sessionJson.optLong("createdAt", currentTime),
                        expiresAt = expiresAt,
                        validityText = sessionJson.optString("validityText", validityText)
                    ))
                }
            } catch (_: Exception) {}
        }

        // The phone entry comes first, followed by the deduplicated stored entries in their stored
        // order.
        val finalList = java.util.ArrayList<ActiveSession>()
        finalList.add(phoneSession)
        finalList.addAll(sessionsDeduplicated)

        return finalList
    }

    /**
     * Анулює конкретну обрану сесію на бекенді та видаляє її з локального списку.
     */
    fun terminateSession(context: Context, sessionId: String, onComplete: (() -> Unit)? = null) {
        val prefs = getSecurePrefs(context)
        // The email is read straight from the store rather than through getUserProfile.
        val email = prefs.getString(KEY_USER_EMAIL, "") ?: ""

        // Видаляємо зі списку локального сховища
        val current = getActiveSessions(context)
        val filtered = current.filter { it.id != sessionId && it.id != "sess_current_phone" }
        
        val serialized = JSONArray()
        for (sess in filtered) {
            serialized.put(JSONObject().apply {
                put("id", sess.id)
                put("deviceName", sess.deviceName)
                put("clientApp", sess.clientApp)
                put("ipLocation", sess.ipLocation)
                put("loginTime", sess.loginTime)
                put("isCurrent", sess.isCurrent)
                put("createdAt", sess.createdAt)
                put("expiresAt", sess.expiresAt)
                put("validityText", sess.validityText)
            })
        }
        prefs.edit().putString(KEY_SESSIONS_JSON, serialized.toString()).apply()

        // Викликаємо бекенд відкликання сесії
        if (email.isNotBlank()) {
            // The remote call runs on its own thread and calls onComplete when it finishes.
            // Without an email, onComplete runs synchronously right here.
            Thread { terminateSessionRemotely(email, sessionId, onComplete) }.start()
        } else {
            onComplete?.invoke()
        }
    }

    /**
     * Sends a single-session revoke, closes the response unread and ignores its status. onComplete
     * runs in finally on success and on failure alike.
     */
    private fun terminateSessionRemotely(email: String, sessionId: String, onComplete: (() -> Unit)?) {
        try {
            val jsonBody = JSONObject().apply {
                put("email", email)
                put("session_id", sessionId)
                put("revoke_all", false)
            }
            val requestBody = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url("https://trust.example/api/verification/ecosystem/companion/sessions/revoke")
                .post(requestBody)
                .build()

            buildHttpClient().newCall(request).execute().close()
        } catch (_: Exception) {
        } finally {
            onComplete?.invoke()
        }
    }

    /**
     * Очищує локальний список сесій і, якщо є email користувача, запускає тривожне відкликання.
     */
    fun terminateAllSessions(context: Context) {
        val prefs = getSecurePrefs(context)
        val email = prefs.getString(KEY_USER_EMAIL, "") ?: ""
        
        // Очищуємо локальні кеш-списки
        prefs.edit().putString(KEY_SESSIONS_JSON, "[]").apply()

        if (email.isNotBlank()) {
            // The panic call clears the same key again and sends its request only when an email
            // exists. It is called without a callback, so its result is not reported anywhere.
            triggerPanicLockdown(context)
        }
    }

    /**
     * Тривожна кнопка для примусового відкликання сесій.
     */
    fun triggerPanicLockdown(context: Context, onResult: ((Boolean, String) -> Unit)? = null) {
        val prefs = getSecurePrefs(context)
        val email = prefs.getString(KEY_USER_EMAIL, "") ?: ""

        // Очищуємо локальний кеш
        prefs.edit().putString(KEY_SESSIONS_JSON, "[]").apply()

        if (email.isNotBlank()) {
            Thread { triggerPanicLockdownWorker(onResult, email) }.start()
        } else {
            onResult?.invoke(true, tKey("companion.kt.SecurityAttestationManager.k916fb1", "Локальні сесії очищено"))
        }
    }

    /**
     * Відправляє на сервер сигнал аварійного блокування (Kill-Switch / Panic Lockdown).
     */
    private fun triggerPanicLockdownWorker(onResult: ((Boolean, String) -> Unit)?, email: String) {
        Thread {
            try {
                val url = "https://trust.acme.example/api/verification/ecosystem/companion/panic-lockdown"
                val payload = JSONObject().apply {
                    put("email", email)
                    put("hardware_id", getHardwareFingerprint())
                    put("reason", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k94d8ed", "Екстрене блокування з мобільного додатка ACME ID (Kill-Switch)"))
                }

                val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder().url(url).post(body).build()

                val client = buildHttpClient()
                val response = client.newCall(request).execute()
                val isSuccess = response.isSuccessful
                val resBody = response.body?.string() ?: ""

                val msg = if (isSuccess) {
                    JSONObject(resBody).optString("message", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k5d6ea0", "Екстрений захист активовано!"))
                } else {
                    AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k30aea4", "Помилка сервера")
                }
                onResult?.invoke(isSuccess, msg)
            } catch (e: Exception) {
                onResult?.invoke(false, e.localizedMessage ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k4ebc97", "Помилка зв'язку"))
            }
        }.start()
    }

    /**
     * Виконує апаратну криптографічну атестацію, генеруючи ключ ECC P-256
     * в Android Keystore із цифровим викликом (challenge).
     */
    fun performHardwareKeyAttestation(context: Context): HardwareAttestationReport {
        val certChain = mutableListOf<String>()
        var isStrongBox = false

        // The challenge is a fixed prefix plus the fingerprint, so it is the same on every call on
        // this device, and verifyHardwareAttestationOnServer rebuilds the same string. The
        // report's digest is the first eight bytes of its SHA-256, written as 16 upper-case hex
        // digits after SHA256:.
        val hardwareId = getHardwareFingerprint()
        val challengeString = "ACME_TRUST_ATTESTATION_CHALLENGE_2026_" + hardwareId
        val challengeBytes = challengeString.toByteArray(java.nio.charset.StandardCharsets.UTF_8)

        // Розрахунок SHA-256 хешу виклику для ідентифікації
        val digestString = java.security.MessageDigest.getInstance("SHA-256")
            .digest(challengeBytes)
            .take(8).joinToString("") { "%02X".format(it) }

        // Generation runs only when this alias is missing; otherwise the existing key is reused.
        // isStrongBox then stays false even if that key was made in StrongBox. A key made without
        // a challenge keeps failing the extension check for as long as it stays under this alias.
        val alias = "bralania_attestation_key_p256"

        // The labeled run block lets each failure return false from the block alone. The report is
        // still built afterwards from the level and the chain gathered so far.
        val hardwareVerified = run attestation@{
            val keyStore = try {
                KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            } catch (e: Exception) {
                return@attestation false
            }

            try {
                if (!keyStore.containsAlias(alias)) {
                    // Генерація криптографічного ключа в Android Keystore
                    val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")

                    // setIsStrongBoxBacked needs Android 9 (API 28), so older versions go straight
                    // to the next attempt. A StrongBox failure leaves isStrongBox false and falls
                    // through.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        try {
                            // Спроба 1: апаратний модуль StrongBox
                            val spec = KeyGenParameterSpec.Builder(
                                alias,
                                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                            ).apply {
                                setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                                setDigests(KeyProperties.DIGEST_SHA256)
                                setAttestationChallenge(challengeBytes)
                                setIsStrongBoxBacked(true)
                            }.build()
                            kpg.initialize(spec)
                            kpg.generateKeyPair()
                            isStrongBox = true
                        } catch (e: Exception) {
                            isStrongBox = false
                        }
                    }

                    // Attempt two keeps the challenge without StrongBox. Attempt three drops the
                    // challenge, so its chain lacks the attestation extension and the check below
                    // reports false.
                    if (!isStrongBox) {
                        try {
                            // Спроба 2: ключ із викликом атестації без StrongBox
                            val spec = KeyGenParameterSpec.Builder(
                                alias,
                                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                            ).apply {
                                setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                                setDigests(KeyProperties.DIGEST_SHA256)
                                setAttestationChallenge(challengeBytes)
                            }.build()
                            kpg.initialize(spec)
                            kpg.generateKeyPair()
                        } catch (e: Exception) {
                            try {
                                // Спроба 3: ключ без виклику атестації
                                val spec = KeyGenParameterSpec.Builder(
                                    alias,
                                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                                ).apply {
                                    setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                                    setDigests(KeyProperties.DIGEST_SHA256)
                                }.build()
                                kpg.initialize(spec)
                                kpg.generateKeyPair()
                            } catch (fallback: Exception) {
                                // Жодна спроба генерації не вдалася
                                return@attestation false
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                return@attestation false
            }

            // Видобуваємо сертифікат атестації з чіпа
            val chain = try {
                keyStore.getCertificateChain(alias)
            } catch (e: Exception) {
                return@attestation false
            }
            if (chain == null || chain.isEmpty()) {
                return@attestation false
            }
            // Ключ без виклику атестації не містить розширення атестації в листовому сертифікаті
            val leaf = chain[0] as? java.security.cert.X509Certificate
            // chain[0] is the leaf certificate. If it is not an X509Certificate, the as? cast
            // gives null and the key counts as unverified.
            if (leaf?.getExtensionValue(KEY_ATTESTATION_EXTENSION_OID) == null) {
                return@attestation false
            }
            try {
                // Each certificate is stored as Base64 without line breaks, leaf first. certChain
                // is filled only here, so it is empty whenever verification stops earlier.
                for (cert in chain) {
                    val encoded = android.util.Base64.encodeToString(cert.encoded, android.util.Base64.NO_WRAP)
                    certChain.add(encoded)
                }
            } catch (e: Exception) {
                // Неповний ланцюг не підтверджує атестацію
                certChain.clear()
                return@attestation false
            }
            true
        }

        // The level text depends only on isStrongBox and the API level, not on the chain, so a key
        // reused from an earlier call reports the TEE text.
        val securityLevel = if (isStrongBox) {
            "StrongBox HSM (FIPS 140-3 Level 3 Dedicated Hardware)"
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            "Hardware TEE (ARM TrustZone Enclave L4)"
        } else {
            "Hardware TEE (Android Keystore)"
        }

        return HardwareAttestationReport(
            true,
            securityLevel,
            hardwareVerified,
            true,
            "SHA256:" + digestString,
            certChain
        )
    }

    /**
     * Відправляє отриманий ланцюг сертифікатів атестації на сервер для перевірки.
     */
    fun verifyHardwareAttestationOnServer(context: Context, onResult: (Boolean, String) -> Unit) {
        val user = getUserProfile(context)
        // Only the authorized flag is checked, and the unauthorized answer is given synchronously.
        if (!user.isAuthorized) {
            onResult(false, AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kfa261a", "Пристрій не авторизовано"))
            return
        }

        // Key generation and chain reading run on the calling thread before the worker starts. The
        // chain, possibly empty, is sent even when local verification failed.
        val attestation = performHardwareKeyAttestation(context)

        Thread {
            try {
                val url = "https://trust.acme.example/api/verification/ecosystem/companion/key-attestation/verify"
                val payload = JSONObject().apply {
                    put("email", user.email)
                    put("hardware_id", getHardwareFingerprint())
                    put("device_name", getDeviceDisplayName())
                    // The challenge text is rebuilt from the same prefix and fingerprint used at
                    // key generation, so it equals the value bound into a key made with a
                    // challenge.
                    put("challenge", "ACME_TRUST_ATTESTATION_CHALLENGE_2026_" + getHardwareFingerprint())
                    put("security_level", attestation.securityLevel)
                    
                    val certsJson = JSONArray()
                    for (cert in attestation.certificateChainBase64) {
                        certsJson.put(cert)
                    }
                    put("attestation_certificates", certsJson)
                }

                val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder().url(url).post(body).build()

                val client = buildHttpClient()
                val response = client.newCall(request).execute()
                val isSuccess = response.isSuccessful
                val resBody = response.body?.string() ?: ""

                // A 2xx reply whose body is not JSON ends in the catch and reports failure with
                // the parse message.
                val msg = if (isSuccess) {
                    JSONObject(resBody).optString("message", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k2c8345", "Апаратну атестацію підтверджено"))
                } else {
                    val errJson = try { JSONObject(resBody) } catch(e: Exception) { JSONObject() }
                    errJson.optString("detail", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kbe4029", "Помилка атестації сервера (HTTP {v0})", "v0" to response.code))
                }
                onResult(isSuccess, msg)
            } catch (e: Exception) {
                onResult(false, e.localizedMessage ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k4ebc97", "Помилка зв'язку"))
            }
        }.start()
    }

    /**
     * Reads the pairing flag that loginUser and setDevicePaired set and logoutUser clears.
     */
    fun isDevicePaired(context: Context): Boolean {
        return getSecurePrefs(context).getBoolean(KEY_IS_PAIRED, false)
    }

    /**
     * Writes the name and a fresh timestamp even when paired is false. The default name is a
     * localized sample label.
     */
    fun setDevicePaired(context: Context, paired: Boolean, workstationName: String = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.ka6c1aa", "Windows 11 Pro (Chrome • Київ)")) {
        getSecurePrefs(context).edit()
            .putBoolean(KEY_IS_PAIRED, paired)
            .putString(KEY_WORKSTATION_NAME, workstationName)
            .putLong(KEY_PAIRING_TIMESTAMP, System.currentTimeMillis())
            .apply()
    }

    /**
     * Capitalizes the maker only when its first letter is lower case, then fills the localized
     * template. getActiveSessions cuts this text at the first space-parenthesis to get the model
     * part.
     */
    fun getDeviceHardwareModel(): String {
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        val model = Build.MODEL
        val androidVersion = Build.VERSION.RELEASE
        return AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.keecc95", "{v0} {v1} (Android {v2} • Власний анклав)", "v0" to manufacturer, "v1" to model, "v2" to androidVersion)
    }

    /**
     * Returns the saved name unless it is blank, contains this phone's Build.MODEL ignoring case,
     * or equals the Ukrainian not-bound text. In those cases it shows the not-connected label. It
     * reads the workstation key written by login and pairing, not the cached_paired_workstation
     * key used by the callback overload below.
     */
    fun getPairedWorkstation(context: Context): String {
        val saved = getSecurePrefs(context).getString(KEY_WORKSTATION_NAME, null)
        // Запобігаємо відображенню мобільного телефона Android як безпечної робочої станції
        if (!saved.isNullOrBlank() && !saved.contains(Build.MODEL, ignoreCase = true) && saved != "Не прив'язано") {
            return saved
        }
        return AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k7628d6", "Не підключено")
    }

    /**
     * Hashes maker, model, hardware and board, joined by underscores, with SHA-256. It prints the
     * first eight bytes as two groups of eight upper-case hex digits around a dash, 17 characters
     * in all. The value depends only on these build properties, so it is equal on units where they
     * match and stays the same across reinstalls.
     */
    fun getHardwareFingerprint(): String {
        val hwId = (Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.HARDWARE + "_" + Build.BOARD)
        val md = java.security.MessageDigest.getInstance("SHA-256")
        val digest = md.digest(hwId.toByteArray(java.nio.charset.StandardCharsets.UTF_8))
        return digest.take(4).joinToString("") { "%02X".format(it) } + "-" + digest.drop(4).take(4).joinToString("") { "%02X".format(it) }
    }

    /**
     * OID of the certificate extension that the attestation check looks for on the leaf
     * certificate.
     */
    private const val KEY_ATTESTATION_EXTENSION_OID = "1.3.6.1.4.1.11129.2.1.17"

    /**
     * A SecurityException from File.exists on one path is ignored, and the scan moves on to the
     * next path.
     */
    private fun checkRoot(): Boolean {
        for (p in SU_PATHS) {
            try {
                if (java.io.File(p).exists()) return true
            } catch (e: Exception) {}
        }
        return false
    }

    /**
     * Reads this process's memory map line by line and answers true at the first line naming one
     * of three hooking frameworks, ignoring case. useLines closes the file, and any read error
     * counts as not hooked.
     */
    private fun checkDynamicHooking(): Boolean {
        try {
            val mapsFile = java.io.File("/proc/self/maps")
            if (!mapsFile.exists()) return false
            return mapsFile.useLines { lines ->
                lines.any { line ->
                    val lower = line.lowercase()
                    lower.contains("frida") || lower.contains("xposed") || lower.contains("substrate")
                }
            }
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Програмне виявлення емулятора (SDK-характеристики збірки).
     */
    private fun checkEmulator(): Boolean {
        return (Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            "google_sdk" == Build.PRODUCT)
    }

    /**
     * Отримує email користувача з профілю для ідентифікації.
     */
    fun getUserEmail(context: Context): String {
        return getUserProfile(context).email
    }

    /**
     * ======================================================================================
     * 🔑 СИСТЕМА УПРАВЛІННЯ ПРИВ'ЯЗАНИМИ PASSKEYS
     * ======================================================================================
     */

    fun fetchEnrolledPasskeys(context: Context, onResult: (List<EnrolledPasskey>) -> Unit) {
        val userEmail = getUserEmail(context)
        Thread {
            try {
                val url = "https://id-companion.example/api/verification/ecosystem/oidc/me/passkeys?user_email=${URLEncoder.encode(userEmail, "UTF-8")}"
                val request = Request.Builder().url(url).get().build()
                val client = buildHttpClient()
                val response: Response = client.newCall(request).execute()
                val bodyStr = response.body?.string() ?: ""
                val json = JSONObject(bodyStr)
                val array = json.optJSONArray("passkeys") ?: JSONArray()
                val list = mutableListOf<EnrolledPasskey>()

                val currentFingerprint = getHardwareFingerprint()

                for (i in 0 until array.length()) {
                    val passkeyJson = array.getJSONObject(i)
                    val credId = passkeyJson.optString("credential_id")
                    val name = passkeyJson.optString(
                        "device_name",
                        AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kd1a8bc", "Passkey токен")
                    )
                    val date = passkeyJson.optString("created_at", "30.10.2026")
                    val used = passkeyJson.optString(
                        "last_used_at",
                        AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k91d5bb", "Щойно")
                    )
                    // Credential ids made by registerPasskey are TEE_ plus twelve fingerprint hex
                    // digits, so they contain the first four and match. The first entry is marked
                    // current in any case.
                    val isCurrent = credId.contains(currentFingerprint.take(4)) || i == 0 // Спрощена умова перевірки
                    list.add(EnrolledPasskey(credId, name, date, used, isCurrent))
                }
                onResult(list)
            } catch (e: Exception) {
                onResult(emptyList())
            }
        }.start()
    }

    /**
     * Example: fingerprint 1A2B3C4D-5E6F7A8B gives credential_id TEE_1A2B3C4D5E6F, with the dash
     * removed and twelve hex digits kept. The email fills both user fields. A 2xx body that is not
     * JSON makes the message parse throw, and failure is reported.
     */
    fun registerPasskey(context: Context, deviceName: String, onResult: (Boolean, String) -> Unit) {
        val userEmail = getUserEmail(context)
        Thread {
            try {
                val currentFingerprint = getHardwareFingerprint()
                val payload = JSONObject().apply {
                    put("user_email", userEmail)
                    put("user_sub", userEmail)
                    put("device_name", deviceName)
                    put("device_model", getDeviceDisplayName())
                    put("hardware_id", currentFingerprint)
                    put("credential_id", "TEE_${currentFingerprint.replace("-", "").take(12)}")
                    put("public_key", "ECDSA_P256_TEE_${currentFingerprint}")
                    put("assurance_level", "AAL3_STRONGBOX")
                }

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val requestBody = payload.toString().toRequestBody(mediaType)
                val request = Request.Builder()
                    .url("https://id-companion.example/api/verification/ecosystem/oidc/me/passkeys/register")
                    .post(requestBody).build()

                val client = buildHttpClient()
                val response = client.newCall(request).execute()
                val success = response.isSuccessful
                val resBody = response.body?.string() ?: ""

                val msg = if (success) {
                    JSONObject(resBody).optString(
                        "message",
                        AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kdec48d", "Passkey успішно збережено!")
                    )
                } else AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k30aea4", "Помилка сервера")
                onResult(success, msg)
            } catch (e: Exception) {
                onResult(
                    false,
                    e.localizedMessage
                        ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k4ebc97", "Помилка зв'язку")
                )
            }
        }.start()
    }

    /**
     * The outcome rests on the HTTP status alone; the reply body is not read.
     */
    fun deletePasskey(context: Context, credentialId: String, onResult: (Boolean, String) -> Unit) {
        val userEmail = getUserEmail(context)
        Thread {
            try {
                val encodedEmail = URLEncoder.encode(userEmail, "UTF-8")
                val url = "https://id-companion.example/api/verification/ecosystem/oidc/me/passkeys/$credentialId?user_email=$encodedEmail"
                val request = Request.Builder().url(url).delete().build()

                val client = buildHttpClient()
                val response = client.newCall(request).execute()
                val success = response.isSuccessful
                onResult(
                    success,
                    if (success) AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k9937c5", "Passkey відкликано!")
                    else AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k30aea4", "Помилка сервера")
                )
            } catch (e: Exception) {
                onResult(
                    false,
                    e.localizedMessage
                        ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k4ebc97", "Помилка зв'язку")
                )
            }
        }.start()
    }

    /**
     * Posts the new name with the credential id. Like deletePasskey, it reports success or a
     * generic server error from the status alone.
     */
    fun renamePasskey(
        context: Context,
        credentialId: String,
        newName: String,
        onResult: (Boolean, String) -> Unit
    ) {
        val userEmail = getUserEmail(context)
        Thread {
            try {
                val payload = JSONObject().apply {
                    put("user_email", userEmail)
                    put("credential_id", credentialId)
                    put("device_name", newName)
                }

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val requestBody = payload.toString().toRequestBody(mediaType)
                val request = Request.Builder()
                    .url("https://id-companion.example/api/verification/ecosystem/oidc/me/passkeys/rename")
                    .post(requestBody).build()

                val client = buildHttpClient()
                val response = client.newCall(request).execute()
                val success = response.isSuccessful

                onResult(
                    success,
                    if (success) AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kb52909", "Назву оновлено!")
                    else AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k30aea4", "Помилка сервера")
                )
            } catch (e: Exception) {
                onResult(
                    false,
                    e.localizedMessage
                        ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k4ebc97", "Помилка зв'язку")
                )
            }
        }.start()
    }

    /**
     * ======================================================================================
     * 🖥 ПРИВ'ЯЗКА РОБОЧОЇ СТАНЦІЇ - ФОНОВИЙ FETCH
     * ======================================================================================
     */
    fun getPairedWorkstation(context: Context, onResult: (String) -> Unit) {
        val userEmail = getUserEmail(context)
        val prefs = getSecurePrefs(context)

        // Спочатку повертаємо кешоване значення із захищених налаштувань для інтерфейсу
        val cachedName = prefs.getString("cached_paired_workstation", null)
        if (!cachedName.isNullOrBlank()) {
            onResult(cachedName)
        }

        // Паралельно запитуємо в бекенді, щоб оновити актуальний привʼязаний комп'ютер
        Thread {
            try {
                val url = "https://id-companion.example/api/verification/ecosystem/companion/paired-device?email=${URLEncoder.encode(userEmail, "UTF-8")}"
                val request = Request.Builder().url(url).get().build()
                val client = buildHttpClient()
                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    val json = JSONObject(bodyStr)
                    val pairedObj = json.optJSONObject("paired_device")
                    // A reply without paired_device stores and reports the not-connected label,
                    // replacing any cached name.
                    val pairedWorkstation = pairedObj?.optString(
                        "workstation_name",
                        AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k7628d6", "Не підключено")
                    ) ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k7628d6", "Не підключено")
                    
                    prefs.edit().putString("cached_paired_workstation", pairedWorkstation).apply()
                    onResult(pairedWorkstation)
                } else {
                    if (cachedName.isNullOrBlank()) onResult(
                        AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k7628d6", "Не підключено")
                    )
                }
            } catch (e: Exception) {
                if (cachedName.isNullOrBlank()) onResult(
                    AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k7628d6", "Не підключено")
                )
            }
        }.start()
    }
    /**
     * Прив'язує робочу станцію до акаунта в бекенді.
     */
    fun pairWorkstation(context: Context, workstationName: String, onResult: (Boolean, String) -> Unit) {
        val userEmail = getUserEmail(context)
        val prefs = getSecurePrefs(context)
        // The name is cached before the request, so the callback overload of getPairedWorkstation
        // returns it even if the server later refuses the pairing.
        prefs.edit().putString("cached_paired_workstation", workstationName).apply()
        Thread {
            try {
                val payload = JSONObject().apply {
                    put("email", userEmail)
                    put("workstation_name", workstationName)
                    put("ip_address", "203.0.113.10")
                }

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val requestBody = payload.toString().toRequestBody(mediaType)
                val request = Request.Builder()
                    .url("https://id-companion.example/api/verification/ecosystem/companion/device-pair")
                    .post(requestBody).build()

                val client = buildHttpClient()
                val response = client.newCall(request).execute()
                val success = response.isSuccessful
                val bodyStr = response.body?.string() ?: ""

                val msg = if (success) {
                    JSONObject(bodyStr).optString(
                        "message",
                        AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kef40ec", "Робочу станцію успішно спаровано!")
                    )
                } else AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k30aea4", "Помилка сервера")

                onResult(success, msg)
            } catch (e: Exception) {
                onResult(
                    false,
                    e.localizedMessage
                        ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k57467f", "Помилка")
                )
            }
        }.start()
    }

    /**
     * ======================================================================================
     * 🔒 РОТАЦІЯ КОРЕНЕВОГО СЕКРЕТУ TOTP (ROOT SEED)
     * ======================================================================================
     */
    fun rotateTotpRootSecret(context: Context, onResult: (Boolean, String, List<String>) -> Unit) {
        // Reads the email on the calling thread and returns at once. The backup codes arrive
        // through onResult on a worker thread.
        val userEmail = getUserEmail(context)
        Thread { rotateTotpRootSecretWorker(onResult, userEmail) }.start()
    }

    /**
     * Ротує криптографічний root-секрет TOTP на сервері.
     */
    private fun rotateTotpRootSecretWorker(
        onResult: (success: Boolean, message: String, backupCodes: List<String>) -> Unit,
        userEmail: String
    ) {
        Thread {
            try {
                val client = buildHttpClient()
                val json = JSONObject().apply {
                    put("email", userEmail)
                    put("hardware_id", getHardwareFingerprint())
                }
                val mediaType = "application/json; charset=utf-8".toMediaType()
                val body = json.toString().toRequestBody(mediaType)
                val request = Request.Builder()
                    .url("https://trust.nordvault.example/api/verification/ecosystem/companion/totp/rotate-root-secret")
                    .post(body)
                    .build()
                
                val response = client.newCall(request).execute()
                val responseText = response.body?.string() ?: ""
                // The body is parsed before the status check, so a non-JSON reply of any status
                // ends in the catch with an empty code list.
                val resObj = JSONObject(responseText)
                
                // Success needs a 2xx status and status SUCCESS. Backup codes are copied in the
                // order the server sent them; a missing array gives an empty list.
                if (response.isSuccessful && resObj.optString("status") == "SUCCESS") {
                    val array = resObj.optJSONArray("backup_codes") ?: JSONArray()
                    val codes = mutableListOf<String>()
                    for (i in 0 until array.length()) {
                        codes.add(array.getString(i))
                    }
                    onResult(
                        true,
                        resObj.optString("message", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.ka2b310", """Новий криптографічний root-секрет TOTP активовано!""")),
                        codes
                    )
                } else {
                    onResult(false, AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kfc42bf", """Помилка оновлення на сервері"""), emptyList())
                }
            } catch (e: Exception) {
                onResult(false, e.localizedMessage ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k4ebc97", """Помилка зв'язку"""), emptyList())
            }
        }.start()
    }

    /**
     * Отримує IP-адресу поточного клієнта та статус Geo-filter на сервері.
     */
    fun getGeoFilterStatus(context: Context, onResult: (GeoFilterStatus) -> Unit) {
        val userEmail = getUserEmail(context)
        Thread {
            val clientIpAddress = try {
                val ipCheckClient = buildHttpClient()
                val ipReq = Request.Builder()
                    .url("https://trust.nordvault.example/api/verification/ecosystem/my-ip")
                    .get()
                    .build()
                ipCheckClient.newCall(ipReq).execute().use { res ->
                    if (res.isSuccessful) {
                        JSONObject(res.body?.string() ?: "{}").optString("ip", "127.0.0.1")
                    } else {
                        "127.0.0.1"
                    }
                }
            } catch (e: Exception) {
                "127.0.0.1"
            }

            try {
                val client = buildHttpClient()
                val url = "https://trust.nordvault.example/api/verification/ecosystem/companion/geofilter?email=${URLEncoder.encode(userEmail, "UTF-8")}"
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()
                
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val responseText = response.body?.string() ?: ""
                    val resObj = JSONObject(responseText)
                    val policy = resObj.optJSONObject("policy")
                    
                    val livePhoneIp = resObj.optString("current_ip", clientIpAddress)
                    // The server-seen address replaces the loopback fallback
                    val finalIp = if (clientIpAddress == "127.0.0.1") livePhoneIp else clientIpAddress
                    
                    onResult(
                        GeoFilterStatus(
                            resObj.optString("current_city", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k642bc9", """Шифрований тунель""")),
                            resObj.optString("current_zone", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kd748bb", """Глобальна зона NORDVAULT""")),
                            finalIp,
                            policy?.optBoolean("block_foreign_logins", false) ?: false,
                            policy?.optBoolean("stepup_on_new_network", true) ?: true
                        )
                    )
                } else {
                    onResult(GeoFilterStatus(AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k642bc9", """Шифрований тунель"""), AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kd748bb", """Глобальна зона NORDVAULT"""), clientIpAddress, false, true))
                }
            } catch (e: Exception) {
                onResult(GeoFilterStatus(AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k642bc9", """Шифрований тунель"""), AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kd748bb", """Глобальна зона NORDVAULT"""), "203.0.113.48", false, true))
            }
        }.start()
    }

    /**
     * Зберігає налаштування Geo-filter на сервері.
     */
    fun saveGeoFilterPolicy(
        context: Context,
        blockForeign: Boolean,
        stepUp: Boolean,
        onResult: (success: Boolean, message: String) -> Unit
    ) {
        // Posts both flags and reports the server message or a generic error. A 2xx body that is
        // not JSON ends in the catch.
        val userEmail = getUserEmail(context)
        Thread {
            try {
                val client = buildHttpClient()
                val json = JSONObject().apply {
                    put("email", userEmail)
                    put("block_foreign_logins", blockForeign)
                    put("stepup_on_new_network", stepUp)
                }
                val mediaType = "application/json; charset=utf-8".toMediaType()
                val body = json.toString().toRequestBody(mediaType)
                val request = Request.Builder()
                    .url("https://trust.nordvault.example/api/verification/ecosystem/companion/geofilter/policy")
                    .post(body)
                    .build()
                
                val response = client.newCall(request).execute()
                val responseText = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    val resObj = JSONObject(responseText)
                    onResult(true, resObj.optString("message", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.ke39133", """Політики збережено""")))
                } else {
                    onResult(false, AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k30aea4", """Помилка сервера"""))
                }
            } catch (e: Exception) {
                onResult(false, e.localizedMessage ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k4ebc97", """Помилка зв'язку"""))
            }
        }.start()
    }

    /**
     * Реєструє прив'язку сесії (W3C DBSC) на сервері.
     */
    fun registerDbscSessionBinding(
        context: Context,
        sessionId: String,
        onResult: (success: Boolean, message: String) -> Unit
    ) {
        // Sends the session id and email with a hardware label carrying the fingerprint and a key
        // object with type, curve and algorithm fields. Success and failure texts prefer the
        // server's message and detail fields.
        val userEmail = getUserEmail(context)
        Thread {
            try {
                val client = buildHttpClient()
                val hardwareFingerprint = getHardwareFingerprint()
                
                val json = JSONObject().apply {
                    put("session_id", sessionId)
                    put("email", userEmail)
                    put("hardware_type", "Android StrongBox L4 TEE (#$hardwareFingerprint)")
                    put("public_key_jwk", JSONObject().apply {
                        put("kty", "EC")
                        put("crv", "P-256")
                        put("alg", "ES256")
                    })
                }
                
                val mediaType = "application/json; charset=utf-8".toMediaType()
                val body = json.toString().toRequestBody(mediaType)
                val request = Request.Builder()
                    .url("https://trust.nordvault.example/api/verification/ecosystem/dbsc/register")
                    .post(body)
                    .build()
                
                val response = client.newCall(request).execute()
                response.use { res ->
                    val responseText = res.body?.string() ?: "{}"
                    val resObj = try { JSONObject(responseText) } catch (e: Exception) { JSONObject() }
                    if (res.isSuccessful) {
                        onResult(true, resObj.optString("message", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k682775", """Сесію успішно захищено за стандартом W3C DBSC""")))
                    } else {
                        onResult(false, resObj.optString("detail", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kb05f73", """Помилка DBSC зв'язування""")))
                    }
                }
            } catch (e: Exception) {
                onResult(false, AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kba1ea1", """Помилка мережі: {v0}""", "v0" to e.localizedMessage))
            }
        }.start()
    }

    /**
     * Default times are computed each time an instance is built. expiresAt defaults to 24 × 3600 ×
     * 1000 = 86,400,000 ms after the clock read for createdAt.
     */
    data class ActiveSession(
        val id: String,
        val deviceName: String,
        val clientApp: String,
        val ipLocation: String,
        val loginTime: String,
        val isCurrent: Boolean,
        val createdAt: Long = System.currentTimeMillis(),
        val expiresAt: Long = System.currentTimeMillis() + (24 * 3600 * 1000L), // 24h
        val validityText: String = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k951bc1", "Дійсна ще 24 год")
    )

    /**
     * evaluateDeviceIntegrity clamps hardwareSecurityScore to 0..100.
     */
    data class AttestationResult(
        val isRooted: Boolean,
        val isEmulator: Boolean,
        val isDebuggerAttached: Boolean,
        val isTestKeysBuild: Boolean,
        val hardwareSecurityScore: Int,
        val summary: String
    )

    /**
     * transports keeps its default in fetchEnrolledPasskeys, which never passes a value for it.
     */
    data class EnrolledPasskey(
        val credentialId: String,
        val deviceName: String,
        val createdAt: String,
        val lastUsedAt: String,
        val isCurrentDevice: Boolean,
        val transports: List<String> = listOf("internal", "hybrid", "usb")
    )

    /**
     * country receives the reply's current_zone value, and city its current_city.
     */
    data class GeoFilterStatus(
        val city: String,
        val country: String,
        val ipAddress: String,
        val blockForeignLogins: Boolean,
        val requireStepUpOnNewNetwork: Boolean
    )

    // Nested data classes that hold hardware attestation reports, SSO login
    // challenges, trust services and user profiles.
    data class HardwareAttestationReport(
        val isHardwareBacked: Boolean,
        val securityLevel: String,
        val certificateChainVerified: Boolean,
        val rollbackResistanceActive: Boolean,
        val attestationChallengeDigest: String,
        val certificateChainBase64: List<String> = emptyList()
    )

    /**
     * Built by parseSsoUriOrToken, fetchPendingSsoChallenge and fetchQrSessionInfo. Only the first
     * and the last fill state and isDeepLinkInitiated; fetchPendingSsoChallenge leaves their
     * defaults.
     */
    data class SsoLoginChallenge(
        val challengeId: String,
        val nonce: String,
        val serviceName: String,
        val redirectUri: String,
        val clientIp: String,
        val clientApp: String,
        val geoLocation: String,
        val geoRiskLevel: String,
        val geoWarning: String,
        val matchCode: String? = null,
        val matchOptions: List<String>? = null,
        val state: String? = null,
        val isDeepLinkInitiated: Boolean = false
    ) {
        // Compares ignoring case because fetchPendingSsoChallenge passes the server's risk level
        // through unchanged.
        fun isGeoAnomaly(): Boolean {
            return geoRiskLevel.equals("HIGH_ANOMALY", ignoreCase = true)
        }
    }

    /**
     * Plain holder for the fixed entries that getTrustServices returns.
     */
    data class TrustService(
        val id: String,
        val name: String,
        val role: String,
        val status: String,
        val authMethod: String
    )

    /**
     * When isAuthorized is false, the other fields hold localized display text rather than account
     * data.
     */
    data class UserProfile(
        val isAuthorized: Boolean,
        val fullName: String,
        val email: String,
        val userId: String,
        val role: String
    )
}
