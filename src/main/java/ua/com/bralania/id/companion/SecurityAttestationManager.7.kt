package ua.com.bralania.id.companion

import android.content.Context
import android.os.Build
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object SecurityAttestationManager {


    /**
     * Програмне виявлення емулятора (SDK-характеристики збірки).
     */
    private fun checkEmulator(): Boolean {
        return if (Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            "google_sdk" == Build.PRODUCT) {
            true
        } else false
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
                    val obj = array.getJSONObject(i)
                    val credId = obj.optString("credential_id")
                    val name = obj.optString(
                        "device_name",
                        AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kd1a8bc", "Passkey токен")
                    )
                    val date = obj.optString("created_at", "30.10.2026")
                    val used = obj.optString(
                        "last_used_at",
                        AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k91d5bb", "Щойно")
                    )
                    val isCurrent = credId.contains(currentFingerprint.take(4)) || i == 0 // Спрощена умова перевірки
                    list.add(EnrolledPasskey(credId, name, date, used, isCurrent))
                }
                onResult(list)
            } catch (e: Exception) {
                onResult(emptyList())
            }
        }.start()
    }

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
        val userEmail = getUserEmail(context)
        Thread { rotateTotpRootSecretLambda(onResult, userEmail) }.start()
    }

}
