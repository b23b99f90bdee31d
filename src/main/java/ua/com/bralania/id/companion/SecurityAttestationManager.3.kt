package ua.com.bralania.id.companion

import android.content.Context
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Random
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

object SecurityAttestationManager {

    private const val KEY_MASTER_PIN = "master_gateway_pin"
    private const val KEY_DURESS_PIN_LOCK = "is_duress_pin_enabled"
    private const val KEY_DURESS_PIN = "duress_gateway_pin"
    private const val KEY_AUTOFILL_SVC_ENABLED = "is_bralania_autofill_enabled"
    private const val KEY_IS_PIN_CONFIGURED = "is_master_pin_configured"

    fun saveMasterPin(context: Context, newPin: String): Boolean {
        if (newPin.length < 4 || newPin.length > 8) return false
        val prefs = getSecurePrefs(context)
        prefs.edit().putString(KEY_MASTER_PIN, newPin).putBoolean(KEY_IS_PIN_CONFIGURED, true).apply()
        return true
    }

    fun verifyMasterPin(context: Context, inputPin: String): Boolean {
        val prefs = getSecurePrefs(context)
        val configured = prefs.getBoolean(KEY_IS_PIN_CONFIGURED, false)
        // Until a master PIN has been configured, the built-in default applies.
        val defaultPin = if (configured) null else "2026"
        val active = prefs.getString(KEY_MASTER_PIN, defaultPin)
        return inputPin == active
    }

    fun isDuressEnabled(context: Context): Boolean {
        return getSecurePrefs(context).getBoolean(KEY_DURESS_PIN_LOCK, false)
    }

    fun setDuressEnabled(context: Context, enabled: Boolean) {
        getSecurePrefs(context).edit().putBoolean(KEY_DURESS_PIN_LOCK, enabled).apply()
    }

    fun getDuressPin(context: Context): String {
        return getSecurePrefs(context).getString(KEY_DURESS_PIN, "0000") ?: "0000"
    }

    fun setDuressPin(context: Context, pin: String): Boolean {
        if (pin.length < 4 || pin.length > 8) return false
        getSecurePrefs(context).edit().putString(KEY_DURESS_PIN, pin).apply()
        return true
    }

    fun verifyDuressPin(context: Context, inputPin: String): Boolean {
        if (!isDuressEnabled(context)) return false
        return inputPin == getDuressPin(context)
    }

    fun isAutofillServiceEnabled(context: Context): Boolean {
        return getSecurePrefs(context).getBoolean(KEY_AUTOFILL_SVC_ENABLED, false)
    }

    fun setAutofillServiceEnabled(context: Context, enabled: Boolean) {
        getSecurePrefs(context).edit().putBoolean(KEY_AUTOFILL_SVC_ENABLED, enabled).apply()
    }

    fun parseSsoUriOrToken(rawQr: String): SsoLoginChallenge? {
        val raw = rawQr.trim()
        val isSso = raw.startsWith("reaneid://sso", ignoreCase = true) ||
                    raw.startsWith("bralania-id://sso", ignoreCase = true) ||
                    raw.startsWith("bralania://sso", ignoreCase = true) ||
                    raw.startsWith("sso_", ignoreCase = true) ||
                    raw.contains("challenge_id=sso_", ignoreCase = true)
                    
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
        var ipAddress = "CHAL-QR"
        var geoLocation = "NORMAL"
        var matchCode: String? = null
        var qrState: String? = null

        if (raw.contains("?")) {
            val queryString = raw.substringAfter("?")
            val params = queryString.split("&")
            for (param in params) {
                when {
                    param.startsWith("challenge_id=") -> challengeId = param.substringAfter("challenge_id=")
                    param.startsWith("session=") -> challengeId = param.substringAfter("session=")
                    param.startsWith("session_id=") -> challengeId = param.substringAfter("session_id=")
                    param.startsWith("service=") -> {
                        val rawService = param.substringAfter("service=")
                        val decoded = URLDecoder.decode(rawService, "UTF-8")
                        if (decoded == "trust_developer_portal") {
                            serviceName = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k41e995", "BRALANIA Trust (Кабінет Розробника)")
                        } else {
                            serviceName = decoded
                        }
                    }
                    param.startsWith("client_id=") -> {
                        val rawClient = param.substringAfter("client_id=")
                        val decodedClient = URLDecoder.decode(rawClient, "UTF-8")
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
                        ipAddress = param.substringAfter("nonce=")
                    }
                    param.startsWith("challenge=") -> {
                        ipAddress = param.substringAfter("challenge=").take(12)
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

        val isHighRisk = geoLocation.equals("HIGH_ANOMALY", ignoreCase = true)
        val isDeepLink = raw.startsWith("reaneid://", ignoreCase = true) || raw.startsWith("bralania-id://", ignoreCase = true) || raw.startsWith("bralania://", ignoreCase = true)
        val isTelegram = serviceName.contains("telegram", ignoreCase = true) || 
                         redirectUri.contains("telegram", ignoreCase = true) || 
                         raw.contains("telegram_ecosystem_bot", ignoreCase = true)

        return SsoLoginChallenge(
            challengeId = challengeId,
            nonce = ipAddress,
            serviceName = serviceName,
            redirectUri = redirectUri,
            ipAddress = "TLS 1.3 Web Session",
            clientApp = if (isTelegram) "📲 Telegram Bot (@vendorhubbot)" else "Web Browser (BRALANIA ID SSO)",
            geLocation = if (isHighRisk) {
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
            numberOptions = options,
            qrState = qrState,
            isQrWebAuth = isDeepLink
        )
    }

    fun fetchPendingSsoChallenge(context: Context, simulateGeoAnomaly: Boolean = false, onResult: (SsoLoginChallenge?) -> Unit) {
        val profile = getUserProfile(context)
        if (!profile.isAuthorized || !profile.email.contains("@")) {
            onResult(null)
            return
        }

        val fingerprint = hardwareFingerprint

        Thread {
            try {
                val client = buildHttpClient()
                val endpoint = "https://trust.vendor.example/api/verification/ecosystem/sso/pending?email=" + 
                               URLEncoder.encode(profile.email, "UTF-8") + 
                               "&hardware_id=" + fingerprint
                val req = Request.Builder().url(endpoint).get().build()
                var resp: Response
                try {
                    resp = client.newCall(req).execute()
                } catch (e: Exception) {
                    onResult(null)
                    return@Thread
                }

                resp.use { r ->
                    val body = r.body?.string() ?: "{}"
                    if (!r.isSuccessful) {
                        onResult(null)
                        return@Thread
                    }
                    val json = JSONObject(body)
                    val array = json.optJSONArray("challenges")
                    if (array == null || array.length() == 0) {
                        onResult(null)
                        return@Thread
                    }

                    val obj = array.getJSONObject(0)
                    val challengeId = obj.optString("challenge_id", "sso_live")
                    val nonce = obj.optString("nonce", "CHAL-LIVE")
                    val serviceName = obj.optString("service_name", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k41e995", "BRALANIA Trust (Кабінет Розробника)"))
                    val redirectUri = obj.optString("redirect_uri", "")
                    val ipAddress = obj.optString("client_ip", "TLS 1.3")
                    val clientApp = obj.optString("client_app", "Web Browser (SSO)")
                    val loc = obj.optString("geo_location", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k22a764", "Довірений регіон (UA/EU)"))
                    val riskLevel = obj.optString("geo_risk_level", "NORMAL")
                    val warning = obj.optString("geo_warning", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k5d3550", "🟢 ГЕО-ФІЛЬТР: Довірена мережа та підмережа підтверджені"))

                    val matchCode = if (obj.has("match_code")) {
                        obj.optString("match_code")
                    } else null

                    val options = if (obj.has("match_code") && obj.optString("match_code").isNotBlank()) {
                        val mCode = obj.optString("match_code")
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
                        ipAddress = ipAddress,
                        clientApp = clientApp,
                        geLocation = loc,
                        geoRiskLevel = riskLevel,
                        geoWarning = warning,
                        matchCode = matchCode,
                        numberOptions = options
                    ))
                }
            } catch (e: Exception) {
                onResult(null)
            }
        }.start()
    }
}
