package ua.com.bralania.id.companion

import android.content.Context
import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object SecurityAttestationManager {

    /**
     * Надсилає код підтвердження на сервер у фоновому потоці та, якщо сервер авторизував
     * запит, входить у профіль користувача з відповіді.
     */
    private fun runGatewayVerification(
        context: Context,
        emailInput: String,
        otpCode: String,
        authType: String,
        publicKey: String,
        signature: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // The callback runs on this background thread on every path, never on the main thread.
        // Callers that touch views must switch threads themselves. The blocking network call needs
        // this thread, since Android rejects network I/O on the main thread.
        Thread {
            try {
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

                val request = Request.Builder()
                    .url("https://trust.idvendor.example/api/verification/ecosystem/companion/auth/verify")
                    .post(requestBody)
                    .build()

                val client = buildHttpClient()
                client.newCall(request).execute().use { res ->
                    val resBody = res.body?.string() ?: "{}"
                    // A body that is not JSON, such as an HTML error page, becomes an empty
                    // object. Its status is then "", so the request falls through to the failure
                    // branch and reports the HTTP code.
                    val json = try {
                        JSONObject(resBody)
                    } catch (e: Exception) {
                        JSONObject()
                    }

                    val status = json.optString("status")
                    // Login needs both an HTTP 2xx code and status "AUTHORIZED". A 200 response
                    // with any other status counts as a failure.
                    if (res.isSuccessful && status == "AUTHORIZED") {
                        val userObj = json.optJSONObject("user")
                        val name = userObj?.optString("full_name", emailInput.substringBefore("@")) ?: emailInput.substringBefore("@")
                        // This fallback is the raw input, not the trimmed, lowercased value that
                        // was sent to the server.
                        val email = userObj?.optString("email", emailInput) ?: emailInput
                        // The fallbacks differ by case. If the "user" object is missing, the id is
                        // the bare "BRALANIA-ID". If only "user_id" is missing, six fingerprint
                        // characters are added, for example "a1b2c3d4…" gives "BRALANIA-ID-a1b2c3".
                        val userId = userObj?.optString("user_id", "BRALANIA-ID-${getHardwareFingerprint().take(6)}") ?: "BRALANIA-ID"
                        val role = userObj?.optString(
                            "role",
                            AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kf822ee", "Довірений апаратний шлюз")
                        ) ?: AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kf822ee", "Довірений апаратний шлюз")
                        val wsName = userObj?.optString("workstation_name", getDeviceDisplayName()) ?: getDeviceDisplayName()

                        // Збереження активних сесій із бекенда у захищений кеш
                        val sessions = json.optJSONArray("active_sessions")
                        // The cached sessions are replaced only when the response includes the
                        // array. Otherwise the earlier cache stays as it was.
                        if (sessions != null) {
                            getSecurePrefs(context).edit().putString("active_sessions_json", sessions.toString()).apply()
                        }

                        // The profile is saved before the success callback, so a caller that reads
                        // the profile inside the callback already sees the new user.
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
                        // A server-supplied "detail" is shown as is. The localized text with the
                        // HTTP code is used only when that key is absent.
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
                // This catches network errors and any other exception in the block. No exception
                // escapes the thread, so onResult is always called exactly once.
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
     * Binds this device through a scanned QR payload. The result is delivered on a background
     * thread, the same way as in the code-verification flow.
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
                    // An email is sent only for an authorized profile whose address contains "@".
                    // Otherwise the request carries just the QR payload and device data.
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
                    if (res.isSuccessful && status == "AUTHORIZED") {
                        val userObj = json.optJSONObject("user")
                        val name = userObj?.optString("full_name", currentProfile.fullName) ?: currentProfile.fullName
                        // Unlike the name, the email has no fallback to the current profile. A
                        // missing value becomes "" and is rejected below.
                        val email = (userObj?.optString("email", "") ?: "").trim()
                        // Empty addresses, addresses without "@", and addresses starting with
                        // "gateway." in any case are refused. In that case nothing is logged in
                        // and the session cache is left unchanged.
                        if (email.isEmpty() || !email.contains("@") || email.startsWith("gateway.", ignoreCase = true)) {
                            onResult(
                                false,
                                AppLocaleManager.tKey(
                                    "companion.kt.SecurityAttestationManager.k1d66a7",
                                    "Для прив'язки ПК через QR спочатку увійдіть у свій обліковий запис BRALANIA ID за E-mail або Passkey."
                                )
                            )
                            // This leaves only the use block. The response is still closed, and
                            // the thread ends without reaching loginUser.
                            return@use
                        }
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
                            getSecurePrefs(context).edit().putString("active_sessions_json", sessions.toString()).apply()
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
     * A new list is built on each call, with the labels resolved in the current locale at that
     * moment. Ids stay fixed and do not depend on the locale.
     */
    fun getTrustServices(): List<TrustService> {
        return listOf(
            TrustService(
                id = "srv_bralania_studio",
                name = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.kb57ce6",
                    "BRALANIA Trust Studio (Кабінет Розробника)"
                ),
                description = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.k84aa23",
                    "Консоль управління екосистемою • trust.idvendor.example"
                ),
                status = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kf177a2", "АКТИВНИЙ"),
                protectionMethod = "Zero-Scan Push Handshake (L4)"
            ),
            TrustService(
                id = "srv_bralania_sso",
                name = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.k8e22de",
                    "Єдиний Шлюз Автентифікації BRALANIA ID"
                ),
                description = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.k42db34",
                    "Безпарольний вхід та Passkey • id.idvendor.example"
                ),
                status = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kce1449", "ЗАХИЩЕНО"),
                protectionMethod = "FIDO2 WebAuthn / StrongBox"
            ),
            TrustService(
                id = "srv_bralania_vault",
                name = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.ka1ee39",
                    "Нульове хмарне сховище & Сейф"
                ),
                description = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.k4e2ffd",
                    "Наскрізне шифрування сховища паролів та карток"
                ),
                status = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k653588", "СИНХРОНІЗОВАНО"),
                protectionMethod = "Zero-Knowledge AES-256-GCM"
            ),
            TrustService(
                id = "srv_bralania_totp",
                name = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.k1cfd87",
                    "Апаратний Модуль TOTP & Резервні коди"
                ),
                description = AppLocaleManager.tKey(
                    "companion.kt.SecurityAttestationManager.k63ac08",
                    "Автономні коди RFC 6238 та 12 Break-Glass ключів"
                ),
                status = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kf177a2", "АКТИВНИЙ"),
                protectionMethod = "FIPS 140-3 Hardware Enclave"
            )
        )
    }

    /**
     * Returns false when the flag has never been written.
     */
    fun isMasterPinConfigured(context: Context): Boolean {
        return getSecurePrefs(context).getBoolean("is_master_pin_configured", false)
    }

}
