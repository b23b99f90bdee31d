/*
 * Makes and checks ECDSA P-256 signatures over SHA-256, using one key for the whole process.
 * getOrCreateSigningKey loads the Android Keystore key under a fixed alias, or creates it if the
 * alias is missing. If any Keystore step throws, it makes a software EC key pair once, caches it,
 * and returns that instead. signDocument signs with whichever key comes back and hex-encodes the
 * DER signature. verifyDocument calls the same method first, so the fallback field is set when it
 * is needed, and then verifies against the fallback public key or the Keystore certificate.
 */
package ua.com.bralania.id.companion

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Signs documents with ECDSA P-256 over SHA-256: an Android Keystore key where there is one,
 * else a software key kept for the process, the way KeystoreCryptoService falls back.
 */
object DocumentSignerService {

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val SIGNING_KEY_ALIAS = "bralania_document_signing_key_p256"

    data class SignedDocument(val signatureHash: String)

    /**
     * Only the catch branch writes this. Once it is set, every later signature uses this pair, and
     * verifyDocument prefers its public half over the Keystore certificate.
     */
    @Volatile
    private var softwareFallbackKeyPair: KeyPair? = null

    /**
     * Synchronized on the object, so two first calls cannot both generate a Keystore key or two
     * fallback pairs.
     */
    @Synchronized
    private fun getOrCreateSigningKey(): PrivateKey {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            if (!keyStore.containsAlias(SIGNING_KEY_ALIAS)) {
                val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
                generator.initialize(
                    KeyGenParameterSpec.Builder(SIGNING_KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build()
                )
                generator.generateKeyPair()
            }
            return keyStore.getKey(SIGNING_KEY_ALIAS, null) as PrivateKey
        } catch (e: Exception) {
            return (softwareFallbackKeyPair ?: KeyPairGenerator.getInstance("EC").run {
                initialize(ECGenParameterSpec("secp256r1"))
                generateKeyPair()
            }.also { softwareFallbackKeyPair = it }).private
        }
    }

    /** The signature covers documentBytes only; its hex DER form is the returned signatureHash. */
    fun signDocument(documentId: String, documentBytes: ByteArray, fullName: String, email: String): SignedDocument {
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(getOrCreateSigningKey())
        signer.update(documentBytes)
        // Each signature byte becomes two lowercase hex digits: for example, 0x0a becomes "0a" and
        // 0xff becomes "ff".
        return SignedDocument(signer.sign().joinToString("") { "%02x".format(it) })
    }

    /** True when signatureHash is this device's signDocument signature over documentBytes. */
    fun verifyDocument(documentBytes: ByteArray, signatureHash: String): Boolean {
        return try {
            // This call matters only for its side effect. When the Keystore path fails, it sets
            // softwareFallbackKeyPair, and that decides which public key the next line reads.
            getOrCreateSigningKey()
            val publicKey = softwareFallbackKeyPair?.public
                ?: KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }.getCertificate(SIGNING_KEY_ALIAS).publicKey
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(publicKey)
            verifier.update(documentBytes)
            // The hex string is decoded two characters at a time. A non-hex pair throws
            // NumberFormatException, which the catch turns into false, as it does with any other
            // failure.
            verifier.verify(signatureHash.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        } catch (e: Exception) {
            false
        }
    }
}
