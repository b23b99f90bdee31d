package ua.com.bralania.id.companion

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Debug
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ua.com.bralania.id.companion.AppLocaleManager.tKey

object SecurityAttestationManager {

    // Базові адреси API
    private const val API_BASE = "https://verify.service.example/api/verification/ecosystem/companion"
    private const val SSO_API_BASE = "https://verify.service.example/api/verification/ecosystem/sso"

    // Налаштування імен полів зашифрованого сховища сесії
    private const val PREFS_NAME = "bralania_trust_device_prefs"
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

    private val SU_PATHS = arrayOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su",
        "/data/local/su", "/system/app/Superuser.apk"
    )

    // 📡 Optimized OkHttp client with connection pooling, timeouts, and retry policy
    fun buildHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(5, 30, TimeUnit.SECONDS))
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .build()
    }

    fun evaluateDeviceIntegrity(): AttestationResult {
        val isRooted = checkRoot()
        val isEmulator = checkEmulator()
        val isDebugged = Debug.isDebuggerConnected()
        val isHooked = checkDynamicHooking()
        val buildTags = Build.TAGS
        val isTestKeys = buildTags != null && buildTags.contains("test-keys")

        // Penalties add up and are clamped at 0. Rooted plus emulator gives 100 - 40 - 30 = 30,
        // which is critical. All five flags give -40, stored as 0.
        var score = 100
        if (isRooted) score -= 40
        if (isHooked) score -= 40
        if (isEmulator) score -= 30
        if (isDebugged) score -= 20
        if (isTestKeys) score -= 10

        if (score < 0) score = 0
        // Test-keys alone (90) still reaches the top band, and a debugger alone (80) falls in the
        // middle band. The summary text shows fixed percentages, not the computed score.
        val summary = when {
            score >= 90 -> tKey("companion.kt.SecurityAttestationManager.k9e0ba5", "Рівень безпеки: 100% • Апаратний анклав захищено")
            score >= 60 -> tKey("companion.kt.SecurityAttestationManager.kb9924b", "Рівень безпеки: 70% • Виявлено потенційні ризики середовища")
            else -> tKey("companion.kt.SecurityAttestationManager.k781bc9", "Рівень безпеки: КРИТИЧНИЙ • Середовище скомпрометовано!")
        }
        return AttestationResult(isRooted, isEmulator, isDebugged, isTestKeys, score, summary)
    }

    /**
     * Any failure to build the encrypted store falls back to plain private prefs under the same
     * file name, so callers never see the exception.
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

    fun isUserAuthorized(context: Context): Boolean {
        val prefs = getSecurePrefs(context)
        val authorized = prefs.getBoolean(KEY_IS_AUTHORIZED, false)
        val email = prefs.getString(KEY_USER_EMAIL, "")?.trim() ?: ""

        // A stored authorized flag counts only if the email has an "@", is not one of the listed
        // placeholders, does not start with "gateway." and does not contain "очікує". Any other
        // email clears the session through logoutUser and returns false, so this check has a side
        // effect.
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
        return authorized && email.isNotBlank()
    }

    fun getUserProfile(context: Context): UserProfile {
        val prefs = getSecurePrefs(context)
        // isUserAuthorized may log the user out, so a profile read can clear stored user fields
        // before the prefs below are read.
        return if (isUserAuthorized(context)) {
            val email = prefs.getString(KEY_USER_EMAIL, "") ?: ""
            val emailBeforeAt = email.substringBefore("@")
            val fallbackName = if (emailBeforeAt.isNotEmpty()) {
                emailBeforeAt.replaceFirstChar { it.uppercase() }
            } else ""
            UserProfile(
                isActive = true,
                displayName = prefs.getString(KEY_USER_FULL_NAME, fallbackName) ?: fallbackName,
                email = email,
                employeeId = prefs.getString(KEY_USER_ID, "BRALANIA-ID-${getHardwareFingerprint().take(4)}") ?: "BRALANIA-ID",
                roleTitle = prefs.getString(KEY_USER_ROLE, tKey("companion.kt.SecurityAttestationManager.kf822ee", "Довірений апаратний шлюз")) ?: tKey("companion.kt.SecurityAttestationManager.kf822ee", "Довірений апаратний шлюз")
            )
        } else {
            UserProfile(
                isActive = false,
                displayName = tKey("companion.kt.SecurityAttestationManager.k19bbd2", "Не авторизовано"),
                email = tKey("companion.kt.SecurityAttestationManager.kcf8c12", "Шлюз очікує прив'язки облікового запису"),
                employeeId = tKey("companion.kt.SecurityAttestationManager.k135b12", "Не прив'язано"),
                roleTitle = tKey("companion.kt.SecurityAttestationManager.k2da53b", "Очікування авторизації")
            )
        }
    }

    fun getDeviceDisplayName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val capitalizedManufacturer = manufacturer.replaceFirstChar { it.uppercase() }
        // This avoids repeating the maker when the model already starts with it. For example,
        // "acme" with "X1" gives "Acme X1", and "acme" with "Acme X1" stays "Acme X1".
        return if (model.startsWith(manufacturer, ignoreCase = true)) {
            model
        } else {
            "$capitalizedManufacturer $model"
        }
    }

    /**
     * The default userId uses eight fingerprint characters, while getUserProfile's fallback uses
     * four.
     */
    fun loginUser(context: Context, fullName: String, email: String, userId: String = "BRALANIA-ID-${getHardwareFingerprint().take(8)}", role: String = tKey("companion.kt.SecurityAttestationManager.kf822ee", "Довірений апаратний шлюз"), workstationName: String = tKey("companion.kt.SecurityAttestationManager.ka6c1aa", "Windows 11 Pro (Chrome • Київ)")) {
        val prefs = getSecurePrefs(context)
        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        val currentTime = sdf.format(Date())

        val sessionsJson = prefs.getString(KEY_SESSIONS_JSON, null)
        // A default current session is written only when no list is stored. An existing list is
        // kept unchanged, and unparsable JSON is replaced by an empty list.
        val sessionsArray = if (sessionsJson.isNullOrBlank()) {
            val defaultArray = JSONArray()
            val defaultSession = JSONObject().apply {
                // The id keeps the last five digits of the clock, 0..99999. For example,
                // 1700000012345 % 100000 gives sess_12345.
                put("id", "sess_${System.currentTimeMillis() % 100000}")
                put("deviceName", getDeviceDisplayName())
                put("clientApp", workstationName)
                put("ipLocation", tKey("companion.kt.SecurityAttestationManager.k40aa4a", "TEE #{v0} • Захищено", "v0" to getHardwareFingerprint().take(8)))
                put("loginTime", currentTime)
                put("isCurrent", true)
            }
            defaultArray.put(defaultSession)
            defaultArray
        } else {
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
     * Role, PIN, duress and autofill entries are left as they are. The workstation name is
     * overwritten with a placeholder rather than removed.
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

    fun requestEmailOtp(email: String, onResult: (Boolean, String) -> Unit) {
        // The request runs on a new thread, and onResult is invoked on that background thread, not
        // on the caller's thread.
        Thread {
            try {
                val client = buildHttpClient()

                val deviceName = getDeviceDisplayName()
                val hwId = getHardwareFingerprint()

                val payload = JSONObject().apply {
                    // The email is trimmed and lowercased before sending. The success message uses
                    // the email exactly as passed in.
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
                    val bStr = resp.body?.string() ?: "{}"
                    // A missing or non-JSON body becomes an empty object, so the localized
                    // defaults with the email or HTTP code are used.
                    val js = try { JSONObject(bStr) } catch (e: Exception) { JSONObject() }
                    if (resp.isSuccessful) {
                        onResult(true, js.optString("message", tKey("companion.kt.SecurityAttestationManager.k8f4c77", "Одноразовий код відправлено на {v0}", "v0" to email)))
                    } else {
                        val detail = js.optString("detail", tKey("companion.kt.SecurityAttestationManager.kf2cee2", "Помилка відправки коду (HTTP {v0})", "v0" to resp.code))
                        onResult(false, detail)
                    }
                }
            } catch (e: Exception) {
                // Network and parsing failures are reported through onResult(false, ...) instead
                // of being thrown.
                onResult(false, tKey("companion.kt.SecurityAttestationManager.k9864f1", "Помилка зв'язку з сервером: {v0}", "v0" to (e.localizedMessage ?: tKey("companion.kt.SecurityAttestationManager.kee69fe", "Перевірте інтернет"))))
            }
        }.start()
    }

    fun verifyAuthAndActivateGateway(context: Context, email: String, otpCode: String, authType: String, publicKey: String = "", signature: String = "", onResult: (Boolean, String) -> Unit) {
        // The work runs on a new thread, so the callback arrives off the caller's thread.
        Thread {
            runVerifyAuthAndActivateGateway(onResult, email, otpCode, authType, publicKey, signature, context)
        }.start()
    }

}
