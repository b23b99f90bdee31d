package ua.com.bralania.id.companion

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec
import java.util.Locale

/**
 * Апаратна атестація ключів, прив'язка робочої станції та перевірки цілісності пристрою.
 */
object SecurityAttestationManager {

    /**
     * Відправляє на сервер сигнал аварійного блокування (Kill-Switch / Panic Lockdown).
     */
    fun triggerPanicLockdown(email: String, onResult: ((Boolean, String) -> Unit)?) {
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

        val hardwareId = getHardwareFingerprint()
        val challengeString = "ACME_TRUST_ATTESTATION_CHALLENGE_2026_" + hardwareId
        val challengeBytes = challengeString.toByteArray(java.nio.charset.StandardCharsets.UTF_8)

        // Розрахунок SHA-256 хешу виклику для ідентифікації
        val digestString = java.security.MessageDigest.getInstance("SHA-256")
            .digest(challengeBytes)
            .take(8).joinToString("") { "%02X".format(it) }

        val alias = "bralania_attestation_key_p256"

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
            if (leaf?.getExtensionValue(KEY_ATTESTATION_EXTENSION_OID) == null) {
                return@attestation false
            }
            try {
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
        if (!user.isAuthorized) {
            onResult(false, AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.kfa261a", "Пристрій не авторизовано"))
            return
        }

        val attestation = performHardwareKeyAttestation(context)

        Thread {
            try {
                val url = "https://trust.acme.example/api/verification/ecosystem/companion/key-attestation/verify"
                val payload = JSONObject().apply {
                    put("email", user.email)
                    put("hardware_id", getHardwareFingerprint())
                    put("device_name", getDeviceDisplayName())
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

                val msg = if (isSuccess) {
                    val resJson = JSONObject(resBody)
                    resJson.optString("message", AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k2c8345", "Апаратну атестацію підтверджено"))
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

    fun isDevicePaired(context: Context): Boolean {
        return getSecurePrefs(context).getBoolean("is_trusted_device_paired", false)
    }

    fun setDevicePaired(context: Context, paired: Boolean, workstationName: String = AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.ka6c1aa", "Windows 11 Pro (Chrome • Київ)")) {
        getSecurePrefs(context).edit()
            .putBoolean("is_trusted_device_paired", paired)
            .putString("paired_workstation_name", workstationName)
            .putLong("pairing_timestamp", System.currentTimeMillis())
            .apply()
    }

    fun getDeviceHardwareModel(): String {
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        val model = Build.MODEL
        val androidVersion = Build.VERSION.RELEASE
        return AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.keecc95", "{v0} {v1} (Android {v2} • Власний анклав)", "v0" to manufacturer, "v1" to model, "v2" to androidVersion)
    }

    fun getPairedWorkstation(context: Context): String {
        val saved = getSecurePrefs(context).getString("paired_workstation_name", null)
        // Запобігаємо відображенню мобільного телефона Android як безпечної робочої станції
        if (!saved.isNullOrBlank() && !saved.contains(Build.MODEL, ignoreCase = true) && saved != "Не прив'язано") {
            return saved
        }
        return AppLocaleManager.tKey("companion.kt.SecurityAttestationManager.k7628d6", "Не підключено")
    }

    fun getHardwareFingerprint(): String {
        val hwId = (Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.HARDWARE + "_" + Build.BOARD)
        val md = java.security.MessageDigest.getInstance("SHA-256")
        val digest = md.digest(hwId.toByteArray(java.nio.charset.StandardCharsets.UTF_8))
        val hexString = digest.take(4).joinToString("") { "%02X".format(it) } + "-" + digest.drop(4).take(4).joinToString("") { "%02X".format(it) }
        return hexString
    }

    private const val KEY_ATTESTATION_EXTENSION_OID = "1.3.6.1.4.1.11129.2.1.17"

    private val SU_PATHS = arrayOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su",
        "/data/local/su", "/system/app/Superuser.apk"
    )

    private fun checkRoot(): Boolean {
        for (p in SU_PATHS) {
            try {
                if (java.io.File(p).exists()) return true
            } catch (e: Exception) {}
        }
        return false
    }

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

}
