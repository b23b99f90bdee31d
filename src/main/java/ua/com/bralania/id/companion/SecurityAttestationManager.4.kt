package ua.com.bralania.id.companion

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object SecurityAttestationManager {

    fun fetchQrSessionInfo(sessionId: String, onResult: (SsoLoginChallenge?) -> Unit) {
        Thread {
            try {
                val cleanToken = when {
                    // "session=" is checked before "session_id=", and each value ends at the first
                    // "&" (or at the end of the string when there is none). Any other input is
                    // used whole, trimmed.
                    sessionId.contains("session=") -> sessionId.substringAfter("session=").substringBefore("&")
                    sessionId.contains("session_id=") -> sessionId.substringAfter("session_id=").substringBefore("&")
                    else -> sessionId.trim()
                }
                // The extracted token is inserted into the path exactly as extracted, with no
                // encoding.
                val url = "https://auth-gateway.example/api/verification/ecosystem/oidc/qr/info/$cleanToken"
                val request = Request.Builder().url(url).get().build()

                buildHttpClient().newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val bodyStr = response.body?.string() ?: "{}"
                        val json = JSONObject(bodyStr)
                        
                        val status = json.optString("status")
                        if (status == "SUCCESS") {
                            val clientName = json.optString("client_name", "BRALANIA ID Gateway")
                            
                            // 1. Динамічний парсинг серверного масиву кандидатів (фронтенд)
                            val serverOptions = json.optJSONArray("match_options")
                            val matchOptions = mutableListOf<String>()
                            if (serverOptions != null) {
                                for (i in 0 until serverOptions.length()) {
                                    val option = serverOptions.optString(i)
                                    matchOptions.add(option)
                                }
                            }
                            
                            // 2. Код збігу: серверний match_code має пріоритет над кодом із переданого токена
                            val serverMatchCode = json.optString("match_code", "").ifBlank { null }
                            // A non-blank server match_code wins. Otherwise "match=" is tried
                            // before "match_code=" in the raw input, and the value ends at the
                            // next "&". The result is null when none of these is found.
                            val extractedMatchCode = serverMatchCode ?: if (sessionId.contains("match=")) {
                                sessionId.substringAfter("match=").substringBefore("&")
                            } else if (sessionId.contains("match_code=")) {
                                sessionId.substringAfter("match_code=").substringBefore("&")
                            } else {
                                null
                            }
                            
                            // Only a raw input that starts with one of the app's custom schemes
                            // (any letter case) counts as web. A bare token or a plain https link
                            // gives false.
                            val isWeb = sessionId.startsWith("reaneid://", true) || sessionId.startsWith("bralania-id://", true) || sessionId.startsWith("bralania://", true)
                            
                            val redirectUri = json.optString("redirect_uri", "")
                            val deviceApp = json.optString("device", "Web Browser / Desktop")
                            
                            val trustMatrix = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k22a764", "Довірений регіон (UA/EU)")
                            val geoWarning = json.optString("geo_warning", "")
                                .ifBlank { null } ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k230e18", "🟢 ZERO-TRUST: Захищена сесія авторизації BRALANIA ID (Telegram / Web)")

                            // matchOptions falls back to a one-element list of the match code. It
                            // becomes null when the server sent no options and no code was found.
                            onResult(
                                SsoLoginChallenge(
                                    sessionId = cleanToken,
                                    title = "QR-LIVE",
                                    clientApp = clientName,
                                    domain = redirectUri,
                                    ipLocation = "TLS 1.3 Web Session",
                                    deviceInfo = deviceApp,
                                    userName = trustMatrix,
                                    trustMatrix = "NORMAL",
                                    geoWarning = geoWarning,
                                    matchCode = extractedMatchCode,
                                    matchOptions = matchOptions.ifEmpty { if (extractedMatchCode != null) listOf(extractedMatchCode) else null },
                                    state = json.optString("state", ""),
                                    isWeb = isWeb
                                )
                            )
                            // Returning from the Thread lambda skips the onResult(null) below, so
                            // the callback fires exactly once; `use` still closes the response on
                            // the way out.
                            return@Thread
                        }
                    }
                }
                // Reached on a non-2xx response or when status is not "SUCCESS"; an empty body
                // parses as "{}" and ends here.
                onResult(null)
            } catch (e: Exception) {
                // Malformed JSON and network failures also report null. Every callback in this
                // object runs on a worker thread, not the caller's.
                onResult(null)
            }
        }.start()
    }

    fun respondToSsoChallengeWithRedirect(context: Context, challengeId: String, decision: String, signatureHash: String, stepUpPinVerified: Boolean, matchCode: String? = null, onResult: (Boolean, String, String?, String?, String?) -> Unit) {
        val profile = getUserProfile(context)
        
        // Захист: підтвердження дозволене лише для повністю авторизованого профілю з реальною поштою (містить @)
        if (decision.equals("APPROVE", ignoreCase = true) && (!profile.isAuthorized || !profile.email.contains("@"))) {
            // This rejection calls back synchronously on the caller's thread, unlike every other
            // outcome.
            onResult(false, AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kaea2a6", "Помилка безпеки: смартфон ще не авторизовано у BRALANIA ID. Спочатку увійдіть за E-mail або Passkey."), null, null, null)
            return
        }
        
        // The profile and fingerprint are read on the caller's thread before the worker starts.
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
            // A null or blank match code is omitted from the request rather than sent empty.
            if (!matchCode.isNullOrBlank()) {
                jsonBuilder.put("match_code", matchCode)
            }

            val bodyStr = jsonBuilder.toString()
            val body = bodyStr.toRequestBody("application/json; charset=utf-8".toMediaType())
            val postRequest = Request.Builder().url("https://auth-gateway.example/api/verification/ecosystem/sso/approve").post(body).build()

            try {
                buildHttpClient().newCall(postRequest).execute().use { response ->
                    val respBody = response.body?.string() ?: "{}"
                    // A non-JSON body (for example an HTML error page) becomes an empty object, so
                    // the default messages below apply.
                    val respJson = try { JSONObject(respBody) } catch(e: Exception) { JSONObject() }
                    if (response.isSuccessful) {
                        val msg = respJson.optString("message", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k304cbe", "Рішення по SSO-сесії застосовано!"))
                        val appName = respJson.optString("service_name", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k41e995", "BRALANIA Trust (Кабінет Розробника)"))
                        val redirectUri = respJson.optString("redirect_uri", "")
                        val ssoToken = respJson.optString("sso_token", "")
                        val state = respJson.optString("state", "")
                        if (decision.equals("APPROVE", ignoreCase = true)) {
                            val currentTime = System.currentTimeMillis()
                            val currentSessions = getActiveSessions(context).toMutableList()
                            // Only the last 8 characters of the challenge are used, so two
                            // challenges that end the same way share an id. A shorter challenge id
                            // is used whole.
                            val sessionId = "sess_" + challengeId.takeLast(8)
                            // The session expires 86,400,000 ms after creation, which is 24 × 60 ×
                            // 60 × 1000.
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
                            // The new session is inserted first, so the cap of 10 below keeps the
                            // newest entries.
                            currentSessions.add(0, newSession)
                            val jsonArray = JSONArray()
                            var addedCount = 0
                            for (s in currentSessions) {
                                // "sess_current_phone" is never persisted and does not count
                                // toward the cap of 10.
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
                            getSecurePrefs(context).edit().putString("active_sessions_json", jsonArray.toString()).apply()
                            pruneExpiredSessions(context)
                        }
                        // Success is reported for any decision the server accepts, not only
                        // APPROVE. Missing redirect fields arrive as empty strings, not null.
                        onResult(true, msg, redirectUri, ssoToken, state)
                    } else {
                        onResult(false, respJson.optString("detail", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k8f3de0", "Помилка підтвердження SSO на сервері")), null, null, null)
                    }
                }
            } catch (e: Exception) { onResult(false, AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kba1ea1", "Помилка мережі: {v0}", "v0" to (e.localizedMessage ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k1f12e3", "Спробуйте ще раз"))), null, null, null) }
        }.start()
    }

    /**
     * This variant drops the redirect URI, SSO token and state.
     */
    fun respondToSsoChallenge(context: Context, challengeId: String, decision: String, signatureHash: String, stepUpPinVerified: Boolean, matchCode: String? = null, onResult: (Boolean, String?) -> Unit) {
        respondToSsoChallengeWithRedirect(context, challengeId, decision, signatureHash, stepUpPinVerified, matchCode) { success, message, _, _, _ ->
            onResult(success, message)
        }
    }

    /**
     * The profile and hardware id are captured before the worker thread starts, so the request
     * uses values read at call time.
     */
    fun approveMeshNetFastLogin(context: Context, sessionToken: String, signatureHash: String, onResult: (Boolean, String?) -> Unit) {
        val profile = getUserProfile(context)
        val hardwareId = getHardwareFingerprint()
        Thread {
            sendMeshNetFastLoginApproval(onResult, sessionToken, profile, hardwareId, signatureHash)
        }.start()
    }

}
