/*
 * Protects stored bytes and derives keyed values with device keys. encryptData and
 * decryptAndConsume share one AES-256-GCM key held in the Android Keystore under a fixed alias,
 * and their payload is a 12-byte IV followed by ciphertext and tag; deriveVaultKeyViaPrf computes
 * HMAC-SHA256 with a second Keystore key. Both key getters are synchronized and, when the Keystore
 * throws, fall back to a random key held only for this process, so anything made with it cannot be
 * reproduced after a restart. Plaintext and working buffers are zeroed with wipeMemory after use.
 */
package ua.com.bralania.id.companion

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object KeystoreCryptoService {

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val MASTER_KEY_ALIAS = "bralania_id_vault_master_key"
    private const val PRF_KEY_ALIAS = "bralania_id_vault_prf_key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * Tag length in bits; doFinal appends the 16-byte tag to the ciphertext.
     */
    private const val GCM_TAG_LENGTH = 128

    // Random keys for a device whose keystore fails, kept for the process only
    @Volatile
    private var softwareFallbackKey: SecretKey? = null

    @Volatile
    private var softwareFallbackPrfKey: SecretKey? = null

    /**
     * Synchronized so concurrent first calls do not both generate a key under the alias. An
     * existing key is reused; otherwise API 28 and later try a StrongBox-backed key first and
     * create a plain Keystore key if that fails, while earlier versions skip StrongBox, whose
     * builder option exists only from API 28.
     */
    @Synchronized
    private fun getOrCreateMasterKey(): SecretKey {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

            if (keyStore.containsAlias(MASTER_KEY_ALIAS)) {
                val existingKey = keyStore.getKey(MASTER_KEY_ALIAS, null)
                if (existingKey is SecretKey) return existingKey
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
                    val spec = KeyGenParameterSpec.Builder(
                        MASTER_KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .setIsStrongBoxBacked(true)
                        .build()
                    generator.init(spec)
                    return generator.generateKey()
                } catch (e: Exception) {
                    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
                    val spec = KeyGenParameterSpec.Builder(
                        MASTER_KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .build()
                    generator.init(spec)
                    return generator.generateKey()
                }
            } else {
                val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
                val spec = KeyGenParameterSpec.Builder(
                    MASTER_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build()
                generator.init(spec)
                return generator.generateKey()
            }
        } catch (e: Exception) {
            // A Keystore failure switches to a software key kept only in memory; data written with
            // it is unreadable after a restart, and data written with the Keystore key cannot be
            // opened with it.
            return softwareFallbackKey ?: run {
                val key = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES).apply { init(256) }.generateKey()
                softwareFallbackKey = key
                key
            }
        }
    }

    /**
     * Returns IV followed by ciphertext and tag. The key requires randomized encryption, so the
     * cipher picks the IV and it is read back from cipher.iv; decryptAndConsume expects it to be
     * 12 bytes. A 100-byte input then gives 12 + 100 + 16 = 128 bytes.
     */
    fun encryptData(plainBytes: ByteArray): ByteArray {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateMasterKey())
            val iv = cipher.iv
            val cipherText = cipher.doFinal(plainBytes)
            val combined = ByteArray(iv.size + cipherText.size)
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(cipherText, 0, combined, iv.size, cipherText.size)
            combined
        } finally {
            // The caller's array is zeroed even when encryption throws, so its contents cannot be
            // used afterwards.
            wipeMemory(plainBytes)
        }
    }

    /**
     * Splits the first 12 bytes off as the IV and decrypts the rest. The consumer is called only
     * after the tag verifies; a payload of 12 bytes or fewer, a wrong key or altered bytes return
     * without calling it and without an exception.
     */
    fun decryptAndConsume(encryptedPayload: ByteArray, consumer: (ByteArray) -> Unit) {
        if (encryptedPayload.size <= 12) return
        
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val iv = ByteArray(12)
            System.arraycopy(encryptedPayload, 0, iv, 0, 12)
            
            val cipherTextSize = encryptedPayload.size - 12
            val cipherText = ByteArray(cipherTextSize)
            System.arraycopy(encryptedPayload, 12, cipherText, 0, cipherTextSize)
            
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateMasterKey(), spec)
            val plainBytes = cipher.doFinal(cipherText)
            
            try {
                // plainBytes is zeroed once the consumer returns, so the consumer must copy
                // anything it keeps.
                consumer(plainBytes)
            } finally {
                // Wipe intermediate buffers and plaintext bytes after use
                wipeMemory(plainBytes)
                wipeMemory(cipherText)
                wipeMemory(iv)
            }
        } catch (e: Exception) {
            // ignored
        }
    }

    // HMAC-SHA256 keyed by the device's PRF key; an empty result on failure
    fun deriveVaultKeyViaPrf(salt: ByteArray): ByteArray {
        // Creates the master key as a side effect; the HMAC itself uses only the PRF key. The
        // result is 32 bytes, or empty on failure, so a zero length signals failure.
        getOrCreateMasterKey()
        return try {
            val mac = Mac.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256)
            mac.init(getOrCreatePrfKey())
            mac.doFinal(salt)
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    /**
     * Keystore HMAC key with sign purpose only, which is what Mac needs; the same salt gives the
     * same output for as long as this key exists.
     */
    @Synchronized
    private fun getOrCreatePrfKey(): SecretKey {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            keyStore.getKey(PRF_KEY_ALIAS, null) as? SecretKey
                ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, ANDROID_KEYSTORE).run {
                    init(KeyGenParameterSpec.Builder(PRF_KEY_ALIAS, KeyProperties.PURPOSE_SIGN).build())
                    generateKey()
                }
        } catch (e: Exception) {
            // The software key is random per process, so the derived value for a given salt
            // changes after a restart.
            softwareFallbackPrfKey ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256).generateKey()
                .also { softwareFallbackPrfKey = it }
        }
    }

    /**
     * Zeroes the array in place, so the caller's own array object is cleared.
     */
    fun wipeMemory(buffer: ByteArray) {
        Arrays.fill(buffer, 0x00.toByte())
    }

    fun wipeMemory(chars: CharArray) {
        Arrays.fill(chars, '\u0000')
    }
}
