package ua.com.bralania.id.companion

import android.content.Context
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ua.com.bralania.id.companion.AppLocaleManager.tKey

object SecurityAttestationManager {

    /**
     * Відправляє телефонну цифрову сигнатуру на бекенд MeshNet для підтвердження входу.
     */
    private fun approveMeshNetFastLogin(
        sessionToken: String,
        profile: UserProfile,
        deviceId: String,
        signature: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // execute() blocks the calling thread, and onResult runs on that same thread. Any
        // exception, including one from onResult itself, is reported through onResult as a network
        // error.
        try {
            val jsonBody = JSONObject().apply {
                put("session_token", sessionToken)
                put("email", profile.email)
                // take(8) keeps the whole id when it is shorter than 8 characters.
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
                // An empty or non-JSON body becomes an empty object, so the outcome then rests on
                // the HTTP status and the fallback message.
                val respJson = try { JSONObject(respText) } catch (_: Exception) { JSONObject() }

                // Success needs both a 2xx status and either "ok": true or "status" equal to
                // "authenticated" in the body. A 200 without either flag is reported as a failure.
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
        val json = prefs.getString("active_sessions_json", null) ?: return
        val currentTime = System.currentTimeMillis()

        // If the stored string does not parse, the error is swallowed and the stored list is left
        // unchanged.
        try {
            val jsonArray = JSONArray(json)
            val prunedArray = JSONArray()
            var count = 0

            for (idx in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(idx)
                val expiresAt = obj.optLong("expiresAt", 0L)
                val isCurrent = obj.optBoolean("isCurrent", false)

                // Зберігаємо сесію, якщо вона поточна, не має строку дії або її строк дії ще не вийшов
                if (isCurrent || expiresAt <= 0L || currentTime <= expiresAt) {
                    // The cap counts only kept entries, in stored order. The first 10 survivors
                    // stay and later ones are dropped even if they have not expired.
                    if (count < 10) {
                        prunedArray.put(obj)
                        count++
                    }
                }
            }
            prefs.edit().putString("active_sessions_json", prunedArray.toString()).apply()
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
                // The email is URL-encoded for the query string, e.g. "a+b@c" becomes "a%2Bb%40c".
                val backendUrl = "https://trust.example/api/verification/ecosystem/companion/sessions?email=" + URLEncoder.encode(email, "UTF-8")
                val request = Request.Builder()
                    .url(backendUrl)
                    .get()
                    .build()

                val response = buildHttpClient().newCall(request).execute()
                if (response.isSuccessful) {
                    val responseText = response.body?.string() ?: ""
                    val json = JSONObject(responseText)
                    val sessionsArray = json.optJSONArray("sessions")
                    
                    // A response without a "sessions" array, or one that is not JSON, leaves the
                    // cached list untouched.
                    if (sessionsArray != null) {
                        val jsonArray = JSONArray()
                        for (i in 0 until sessionsArray.length()) {
                            val obj = sessionsArray.getJSONObject(i)
                            val item = JSONObject().apply {
                                put("id", obj.optString("id"))
                                put("deviceName", obj.optString("deviceName"))
                                put("clientApp", obj.optString("clientApp"))
                                put("ipLocation", obj.optString("ipLocation"))
                                put("loginTime", obj.optString("loginTime"))
                                put("isCurrent", obj.optBoolean("isCurrent", false))
                                put("createdAt", obj.optLong("createdAt", System.currentTimeMillis()))
                                // Entries without expiresAt get now plus 86,400,000 ms (24 h), so
                                // they survive pruning for a day after each sync.
                                put("expiresAt", obj.optLong("expiresAt", System.currentTimeMillis() + (24 * 60 * 60 * 1000L)))
                                put("validityText", obj.optString("validityText", tKey("companion.kt.SecurityAttestationManager.k951bc1", "Дійсна ще 24 год")))
                            }
                            jsonArray.put(item)
                        }
                        // Зберігаємо результати в локальне сховище
                        val prefs = getSecurePrefs(context)
                        prefs.edit().putString("active_sessions_json", jsonArray.toString()).apply()
                    }
                }
            } catch (_: Exception) {
                // Якщо сервер недоступний, використовуємо кеш
            } finally {
                // This runs on success, failure and exception alike, so onComplete always gets the
                // pruned cache. It is invoked on the worker thread.
                pruneExpiredSessions(context)
                onComplete?.invoke(getActiveSessions(context))
            }
        }.start()
    }

    /**
     * Повертає список активних авторизованих сесій (порожній, якщо користувач не авторизований).
     * Першим елементом у списку завжди є поточна сесія телефону.
     */
    fun getActiveSessions(context: Context): List<ActiveSession> {
        // An unauthorized user gets an empty list without pruning, so the phone entry is never
        // added.
        if (!isUserAuthorized(context)) return emptyList()
        pruneExpiredSessions(context)

        val prefs = getSecurePrefs(context)
        val json = prefs.getString("active_sessions_json", null)

        val sessionsDeduplicated = java.util.ArrayList<ActiveSession>()
        val currentTime = System.currentTimeMillis()

        // This drops everything from the first " (" on. A model string without it is used whole.
        val phoneModel = getDeviceHardwareModel().substringBefore(" (")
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
                // The phone's own device/app pair is pre-seeded so a stored copy of it is skipped.
                // This only matches if the translated template still renders as "model|app name".
                seenSignatures.add(tKey("companion.kt.SecurityAttestationManager.kd02b7a", "{v0}|Keystone Pass Довірений Шлюз (StrongBox L4)", "v0" to phoneModel))

                for (idx in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(idx)
                    val devName = obj.optString("deviceName", tKey("companion.kt.SecurityAttestationManager.k09ff4c", "Робоча станція"))
                    val appName = obj.optString("clientApp", tKey("companion.kt.SecurityAttestationManager.kdd9687", "Веб-сесія"))
                    val deviceAndAppKey = "$devName|$appName"

                    // The first entry for a device/app pair wins, and later ones are dropped even
                    // when their id or expiry differs.
                    if (deviceAndAppKey in seenSignatures) continue
                    seenSignatures.add(deviceAndAppKey)

                    // This is a looser second check: any stored entry naming this phone model with
                    // a gateway client is not listed twice.
                    val isCurrentPhone = devName.contains(phoneModel, ignoreCase = true) && appName.contains("Шлюз", ignoreCase = true)
                    if (isCurrentPhone) continue
                    
                    val expiresAt = obj.optLong("expiresAt", currentTime + (24 * 60 * 60 * 1000L))
                    // Hours are rounded down, e.g. 90 minutes left gives 1. Under an hour gives 0
                    // and the "ending" text.
                    val hoursLeft = (kotlin.math.max(0L, expiresAt - currentTime) / (60 * 60 * 1000L)).toInt()
                    val validityText = if (hoursLeft > 0) tKey("companion.kt.SecurityAttestationManager.kacab25", "Дійсна ще {v0} год", "v0" to hoursLeft) else tKey("companion.kt.SecurityAttestationManager.k3b247c", "Завершується")

                    // A stored validityText takes precedence over the computed one.
                    sessionsDeduplicated.add(ActiveSession(
                        id = obj.optString("id", "sess_$idx"),
                        deviceName = devName,
                        clientApp = appName,
                        ipLocation = obj.optString("ipLocation", tKey("companion.kt.SecurityAttestationManager.k4846f6", "Захищене з'єднання")),
                        loginTime = obj.optString("loginTime", tKey("companion.kt.SecurityAttestationManager.k9f8a01", "Активна віддалена сесія")),
                        isCurrent = false,
                        createdAt = obj.optLong("createdAt", currentTime),
                        expiresAt = expiresAt,
                        validityText = obj.optString("validityText", validityText)
                    ))
                }
            } catch (_: Exception) {}
        }

        val finalList = java.util.ArrayList<ActiveSession>()
        // The synthetic phone session is always first, even when nothing is stored.
        finalList.add(phoneSession)
        finalList.addAll(sessionsDeduplicated)

        return finalList
    }

    /**
     * Анулює конкретну обрану сесію на бекенді та видаляє її з локального списку.
     */
    fun terminateSession(context: Context, sessionId: String, onComplete: (() -> Unit)? = null) {
        val prefs = getSecurePrefs(context)
        val email = prefs.getString("user_email", "") ?: ""

        // Видаляємо зі списку локального сховища
        val current = getActiveSessions(context)
        // The synthetic phone entry is filtered out so it is never written back to storage.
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
        // The local removal is saved before, and regardless of, the remote revoke. If the user is
        // not authorized, `current` is empty and this overwrites the cache with an empty list.
        prefs.edit().putString("active_sessions_json", serialized.toString()).apply()

        // Викликаємо бекенд відкликання сесії
        if (email.isNotBlank()) {
            Thread { terminateSessionRemotely(email, sessionId, onComplete) }.start()
        } else {
            // With no stored email, onComplete runs synchronously on the caller's thread.
            onComplete?.invoke()
        }
    }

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

            // The response status is not checked; the body is only closed.
            buildHttpClient().newCall(request).execute().close()
        } catch (_: Exception) {
        } finally {
            // onComplete fires on the worker thread whatever the outcome.
            onComplete?.invoke()
        }
    }

    /**
     * Очищує локальний список сесій і, якщо є email користувача, запускає тривожне відкликання.
     */
    fun terminateAllSessions(context: Context) {
        val prefs = getSecurePrefs(context)
        val email = prefs.getString("user_email", "") ?: ""
        
        // Очищуємо локальні кеш-списки
        prefs.edit().putString("active_sessions_json", "[]").apply()

        if (email.isNotBlank()) {
            // triggerPanicLockdown clears the cache again and runs its worker without a result
            // callback.
            triggerPanicLockdown(context)
        }
    }

    /**
     * Тривожна кнопка для примусового відкликання сесій.
     */
    fun triggerPanicLockdown(context: Context, onResult: ((Boolean, String) -> Unit)? = null) {
        val prefs = getSecurePrefs(context)
        val email = prefs.getString("user_email", "") ?: ""

        // Очищуємо локальний кеш
        prefs.edit().putString("active_sessions_json", "[]").apply()

        if (email.isNotBlank()) {
            Thread { triggerPanicLockdownWorker(onResult, email) }.start()
        } else {
            // With no stored email, only the local cache is cleared, and this is reported as
            // success on the caller's thread.
            onResult?.invoke(true, tKey("companion.kt.SecurityAttestationManager.k916fb1", "Локальні сесії очищено"))
        }
    }
}
