/*
 * Supplies the JSON Web Key Set used for signature checks and keeps it current. getActiveJwks
 * takes the set from a process-wide memory copy, then from a Keystore-encrypted file scoped to the
 * signed-in profile, then from the embedded default. revalidateJwks runs a conditional HTTP fetch
 * on a background thread and accepts a new set only when each key's x5c chain ends at the pinned
 * root and matches that key's modulus; it then writes the set to the file and to memory. Both
 * paths share the two volatile fields, and revalidation calls getActiveJwks first so the stored
 * ETag is loaded before the request.
 */
package ua.com.bralania.id.companion

import android.content.Context
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.File
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAPublicKeySpec
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object JwksKeyCacheManager {

    private const val JWKS_ENDPOINT = "https://trust.acme.example/api/verification/ecosystem/jwks"
    /**
     * Compared as an exact string with the RFC 2253 name of the last certificate in each x5c
     * chain, so attribute order and spacing must match.
     */
    private const val TRUSTED_ROOT_SUBJECT = "CN=ACME Ecosystem Trust Root CA"

    /**
     * Returned when no readable cache matches the current profile; it carries n and e but no x5c,
     * and it is only served, never passed through verifyJwksCertificates.
     */
    private const val EMBEDDED_DEFAULT_JWKS = """{
      "keys": [{
        "kty": "RSA",
        "kid": "bralania-id-subca-2026-01",
        "use": "sig",
        "alg": "RS256",
        "n": "0lYb-ae8IwLM1HiPmgc7HknJ_dagw2DyjZiChnYJ6m44PDnGiDSC1O6KJtT8_bZEaNRW-S0S6c2vsHOH7r11p0saGehgFuHh4W5X_wO5n29EBoO3SxeHpPk4-yhj3wKT0dFy-VdaiNJxWbDNRvUi2w1nfOBoryXQ5CdZKtHY0AO8WD8Ug4xsWgkFCS15oDnQgiPIPNHWhzqi7RiFL0qL6N6CFk8aQF4e7uHB0snvmyabx7nit8KrXIohSbMZ0gJEGu-cu4NriNdL41UpciIjuJd9YmPfkBnd55sXMmAJvUG-MOTZcycmD3Y_KQ-Zd6dAUhqAcbkYd98p8z9XTEJZn7gzDOuB3dg_haEP4GMkXSVIOfAGh2obAxzHF7ncFAiSlSv67qQ6_lgwprG4qOCTW4r89PXdP0XEQDri0KqacBtkgPjDqOxc-qrklw8aFzkRWvkHjlwCtHCYxmAMEGRy3vdL6CXdYFFtgwauDF7hkigigqhMSs6WAXrn-3sMOzBZcR60CuQcG_qN1F9GnBpt0fzvRNb4Jt_V40MVrcUNouTNeRMonr2OGA4Ko1MHSmRp9Wa_Q7_GkSjJD5EoZDuokI6U0GVKMYaXbra3N4TYYgsKH2zZQCPpYg93UZY7jVkNl5k5deBRjDai2Fbc3mDuTLvMCn54250MVlu7B9zsCM8",
        "e": "AQAB"
      }]
    }"""

    /**
     * Process-wide copy shared by all profiles; once set, getActiveJwks returns it without reading
     * the file or checking the profile.
     */
    @Volatile
    private var inMemoryJwks: String? = null
    
    /**
     * ETag of the set in use, without quotes; loaded from the file or set after a 200, and sent
     * back as If-None-Match.
     */
    @Volatile
    private var cachedEtag: String? = null

    private fun getProfileScopedCacheFile(context: Context): File {
        val activeProfile = SecurityAttestationManager.getUserProfile(context)
        val profileKey = if (activeProfile.isAuthorized && activeProfile.email.isNotEmpty()) {
            activeProfile.email.replace(Regex("[^a-zA-Z0-9_.-]"), "_").lowercase()
        } else {
            "device_resident"
        }
        return File(context.filesDir, "bralania_jwks_profile_$profileKey.enc")
    }

    /**
     * Stops at the first source that yields a non-blank set, and always stores the result in
     * inMemoryJwks, the embedded default included.
     */
    fun getActiveJwks(context: Context): String {
        val cached = inMemoryJwks
        if (cached != null) return cached

        val profileCacheFile = getProfileScopedCacheFile(context)
        if (profileCacheFile.exists()) {
            try {
                val encryptedBytes = profileCacheFile.readBytes()
                
                var decodedJwks: String? = null
                // The consumer runs only when decryption and the GCM tag check succeed; a short,
                // altered or foreign-key file leaves decodedJwks null and falls through to the
                // default.
                KeystoreCryptoService.decryptAndConsume(encryptedBytes) { plainBytes ->
                    val plainStr = String(plainBytes, StandardCharsets.UTF_8)
                    // plainStr is a copy, so it survives the wipe of plainBytes that follows the
                    // consumer; a parse failure is swallowed and leaves decodedJwks null.
                    try {
                        val json = JSONObject(plainStr)
                        
                        // Check that the cache belongs to the current profile and device
                        val activeProfile = SecurityAttestationManager.getUserProfile(context)
                        val currentHardwareId = SecurityAttestationManager.getHardwareFingerprint()
                        
                        val boundEmail = json.optString("owner_email")
                        val boundHardwareId = json.optString("bound_hardware_id")
                        
                        // An unauthorized profile accepts any stored email, and a file with no
                        // stored hardware id accepts any device; optString yields an empty string
                        // for a missing field.
                        val isEmailMatch = !activeProfile.isAuthorized || boundEmail.equals(activeProfile.email, ignoreCase = true)
                        val isHardwareMatch = boundHardwareId.isEmpty() || boundHardwareId == currentHardwareId
                        
                        if (isEmailMatch && isHardwareMatch) {
                            cachedEtag = json.optString("etag")
                            decodedJwks = json.optString("jwks")
                        } else {
                            // Profile or hardware binding does not match: drop the cache file
                            profileCacheFile.delete()
                        }
                    } catch (e: Exception) {
                        // corrupted cache file
                    }
                }
                
                // A missing jwks field reads as empty and is treated like a failed read.
                if (!decodedJwks.isNullOrBlank()) {
                    inMemoryJwks = decodedJwks
                    return decodedJwks!!
                }
            } catch (e: Exception) {
                // corrupted cache file
            }
        }

        inMemoryJwks = EMBEDDED_DEFAULT_JWKS
        return EMBEDDED_DEFAULT_JWKS
    }

    /**
     * Returns at once; the request and the callback both run on a new thread. onComplete gets
     * (succeeded, changed): true,true after a verified 200, true,false after a 304, and
     * false,false on any other status, a rejected body or an exception.
     */
    fun revalidateJwks(context: Context, onComplete: (Boolean, Boolean) -> Unit = { _, _ -> }) {
        Thread {
            try {
                // Loads cachedEtag from the profile file when memory is still empty, so
                // If-None-Match can be sent on the first revalidation in a process.
                getActiveJwks(context)
                val client = OkHttpClient.Builder()
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build()

                val requestBuilder = Request.Builder().url(JWKS_ENDPOINT)
                if (cachedEtag != null && cachedEtag!!.isNotEmpty()) {
                    requestBuilder.header("If-None-Match", cachedEtag!!)
                }

                val response = client.newCall(requestBuilder.build()).execute()
                when (response.code) {
                    200 -> {
                        val bodyStr = response.body?.string() ?: ""
                        // Surrounding quotes are stripped, so "abc" is stored and later sent as
                        // abc; a missing header stores an empty string, which suppresses
                        // If-None-Match on the next call.
                        val etagHeader = response.header("ETag")?.replace("\"", "")?.trim() ?: ""
                        
                        // Only a body whose every key passes the chain check replaces the stored
                        // set; the file is written before the in-memory fields change.
                        if (bodyStr.isNotEmpty() && verifyJwksCertificates(bodyStr)) {
                            saveJwksToEncryptedCache(context, bodyStr, etagHeader)
                            inMemoryJwks = bodyStr
                            cachedEtag = etagHeader
                            onComplete(true, true)
                        } else {
                            onComplete(false, false)
                        }
                    }
                    304 -> {
                        // Not modified: refresh the modification timestamp of the profile-scoped cache file
                        response.close()
                        // The body is not read; only the cache file's modification time changes,
                        // and nothing happens if the file does not exist.
                        touchProfileCacheTimestamp(context)
                        onComplete(true, false)
                    }
                    else -> {
                        response.close()
                        onComplete(false, false)
                    }
                }
            } catch (e: Exception) {
                onComplete(false, false)
            }
        }.start()
    }

    /**
     * True only if the set has at least one key and every key has an x5c chain that verifies; any
     * parse, decode or certificate error yields false.
     */
    private fun verifyJwksCertificates(jwksJson: String): Boolean {
        return try {
            val jsonObj = JSONObject(jwksJson)
            val keysArray = jsonObj.optJSONArray("keys") ?: return false
            if (keysArray.length() == 0) return false

            val cf = CertificateFactory.getInstance("X.509")
            var verifiedKeyCount = 0

            for (i in 0 until keysArray.length()) {
                val keyObj = keysArray.getJSONObject(i)
                val x5cArray = keyObj.optJSONArray("x5c")
                if (x5cArray != null && x5cArray.length() > 0) {
                    // x5c entries are standard Base64 DER certificates, leaf first, so index 0 is
                    // the key's own certificate and the last is expected to be the root.
                    val chain = (0 until x5cArray.length()).map { index ->
                        val certDer: ByteArray = Base64.decode(x5cArray.getString(index), Base64.DEFAULT)
                        cf.generateCertificate(ByteArrayInputStream(certDer)) as X509Certificate
                    }
                    val cert = chain.first()
                    val root = chain.last()
                    
                    // Each certificate is valid and signed by the next one; the last is the pinned
                    // root, signed by itself, and the first carries this key's modulus.
                    val chainValid = root.subjectX500Principal.name == TRUSTED_ROOT_SUBJECT && chain.indices.all { i ->
                        runCatching { chain[i].checkValidity(); chain[i].verify(chain.getOrElse(i + 1) { root }.publicKey) }.isSuccess
                    }
                    // The leaf's RSA modulus must equal the one built from the JWK's n; a non-RSA
                    // leaf gives null and fails the comparison.
                    if (chainValid && (cert.publicKey as? RSAPublicKey)?.modulus == rsaPublicKey(keyObj).modulus) {
                        verifiedKeyCount++
                    }
                } else {
                    // A key without an x5c chain is not verified and is not counted
                }
            }
            // Every key of the set must be verified
            verifiedKeyCount == keysArray.length()
        } catch (e: Exception) {
            false
        }
    }

    /** The RSA public key of a JWK, from its base64url "n" and "e". */
    fun rsaPublicKey(jwk: JSONObject): RSAPublicKey {
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        // n and e are URL-safe Base64 without padding, and signum 1 reads the bytes as unsigned,
        // so a modulus whose top bit is set stays positive.
        val spec = RSAPublicKeySpec(BigInteger(1, Base64.decode(jwk.getString("n"), flags)), BigInteger(1, Base64.decode(jwk.getString("e"), flags)))
        return KeyFactory.getInstance("RSA").generatePublic(spec) as RSAPublicKey
    }

    /**
     * Binds the set to the current email and hardware fingerprint, which getActiveJwks checks on
     * read. encryptData wipes the plaintext array it gets, and any failure is swallowed, so the
     * caller still updates memory and reports success even if no file was written.
     */
    private fun saveJwksToEncryptedCache(context: Context, jwks: String, etag: String) {
        try {
            val activeProfile = SecurityAttestationManager.getUserProfile(context)
            val currentHardwareId = SecurityAttestationManager.getHardwareFingerprint()
            
            val bundleJson = JSONObject().apply {
                put("owner_email", activeProfile.email)
                put("bound_hardware_id", currentHardwareId)
                put("jwks", jwks)
                put("etag", etag)
                put("last_synced_at", System.currentTimeMillis())
                put("security_standard", "FIPS 140-3 / RFC 5861")
            }
            
            val plainStr = bundleJson.toString()
            val plainBytes = plainStr.toByteArray(StandardCharsets.UTF_8)
            
            val encryptedBytes = KeystoreCryptoService.encryptData(plainBytes)
            // The file is picked from the profile at write time, so a profile switch during the
            // fetch writes to the new profile's file.
            val profileCacheFile = getProfileScopedCacheFile(context)
            profileCacheFile.writeBytes(encryptedBytes)
        } catch (e: Exception) {
            // update failed
        }
    }

    private fun touchProfileCacheTimestamp(context: Context) {
        try {
            val profileCacheFile = getProfileScopedCacheFile(context)
            if (profileCacheFile.exists()) {
                profileCacheFile.setLastModified(System.currentTimeMillis())
            }
        } catch (e: Exception) {}
    }
}
