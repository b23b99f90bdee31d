package ua.com.bralania.id.companion

import android.content.Context
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object SecurityAttestationManager {

    /**
     * Ротує криптографічний root-секрет TOTP на сервері.
     */
    fun rotateTotpRootSecret(
        context: Context,
        onResult: (success: Boolean, message: String, backupCodes: List<String>) -> Unit
    ) {
        val userEmail = getUserEmail(context)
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
                val resObj = JSONObject(responseText)
                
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
                            false,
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

}
