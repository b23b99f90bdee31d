/*
 * Builds and checks short-lived signed QR payloads that carry identity document fields as JSON,
 * with no network call. generateVerifiableQrPayload writes the type, issuer, expiry, nonce, holder
 * and document number, then signs the pipe-joined fields through DocumentSignerService and stores
 * the result under "sig". verifyCredentialPayload parses such a payload and rejects it in a fixed
 * order: a wrong issuer, a passed expiry, then a signature that does not match the same joined
 * fields. Both sides share signedFields and SIGNATURE_PREFIX, so changing the field order or
 * separator in one place changes it for both.
 */
package ua.com.bralania.id.companion

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Офлайн-перевірка та генерація QR-пакетів посвідчень BRALANIA ID (Offline Root of Trust).
 */
object OfflineCredentialVerifier {

    /**
     * Outcome of one verification. Every return path fills all fields; the receipt is empty
     * whenever isValid is false and holds a "SHA256:"-prefixed 16-hex-character value only on
     * success.
     */
    data class VerificationResult(
        val isValid: Boolean,
        val documentType: String,
        val holderName: String,
        val docNumber: String,
        val trustLevel: String,
        val verificationReceipt: String, // SHA-256 або чек перевірки
        val reason: String
    )

    // DID довіреного видавця
    private const val TRUSTED_ISSUER_DID = "did:bralania:root-ca-2026"
    /**
     * The generator writes this in front of the signature, and the verifier requires it and strips
     * it. A sig without it fails before DocumentSignerService is called.
     */
    private const val SIGNATURE_PREFIX = "ecdsa_secp256r1_"

    // Поля, які підписує generateVerifiableQrPayload і перевіряє verifyCredentialPayload
    private fun signedFields(type: String, holder: String, docNumber: String, issuer: String, exp: Long, nonce: String): ByteArray =
        "$type|$holder|$docNumber|$issuer|$exp|$nonce".toByteArray(StandardCharsets.UTF_8)

    /**
     * Перевіряє цифровий файл (JSON Verifiable Credential) офлайн.
     */
    fun verifyCredentialPayload(rawQrPayload: String): VerificationResult {
        return try {
            // The JSONObject constructor throws JSONException on text that is not a JSON object,
            // and that exception reaches the catch below, which returns the format-error result.
            val json = JSONObject(rawQrPayload)

            // Missing fields get defaults instead of failing, so a payload without holder or type
            // still reaches the issuer check, and those defaults show up in the result.
            val type = json.optString("type", AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.k05a935", "Біометричний паспорт"))
            val holder = json.optString("holder", AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.k97977a", "НЕВІДОМИЙ ВЛАСНИК"))
            val docNumber = json.optString("doc_number", "EX000000")
            val issuer = json.optString("issuer", "")
            // A missing or non-numeric exp becomes 0, which the expiry check below treats as long
            // expired.
            val expTimestamp = json.optLong("exp", 0L)
            val sig = json.optString("sig", "")
            val nonce = json.optString("nonce", "")

            // 1. Перевірка Видавця (Issuer / Root of Trust)
            if (issuer != TRUSTED_ISSUER_DID) {
                return VerificationResult(
                    isValid = false,
                    documentType = type,
                    holderName = holder,
                    docNumber = docNumber,
                    trustLevel = AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.k728c7f", "НЕДОВІРЕНИЙ"),
                    verificationReceipt = "",
                    reason = AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.kd3e9d1", "Видавець не належить до довіреної мережі BRALANIA")
                )
            }

            // 2. Перевірка терміну дії (Anti-Replay); пакет без терміну вважається протермінованим
            val currentTimeSec = System.currentTimeMillis() / 1000
            // Both sides are Unix seconds. A payload made with exp = now + 180 passes until
            // currentTimeSec becomes greater than that value, and equality still passes.
            if (expTimestamp < currentTimeSec) {
                return VerificationResult(
                    isValid = false,
                    documentType = type,
                    holderName = holder,
                    docNumber = docNumber,
                    trustLevel = AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.k0353a9", "ПРОТЕРМІНОВАНО"),
                    verificationReceipt = "",
                    reason = AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.k5307c6", "Одноразовий QR-код шерингу протерміновано (Anti-Replay)")
                )
            }

            // 3. Підпис ECDSA P-256 ключа пристрою над полями документа
            val signatureValid = sig.startsWith(SIGNATURE_PREFIX) &&
                DocumentSignerService.verifyDocument(signedFields(type, holder, docNumber, issuer, expTimestamp, nonce), sig.removePrefix(SIGNATURE_PREFIX))
            // The && short-circuits, so verifyDocument only ever sees the part after the prefix.
            // The signed bytes are rebuilt from the parsed values, so an edited field changes the
            // bytes being checked.
            if (!signatureValid) {
                return VerificationResult(
                    isValid = false,
                    documentType = type,
                    holderName = holder,
                    docNumber = docNumber,
                    trustLevel = AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.kc93673", "НЕДІЙСНИЙ ПІДПИС"),
                    verificationReceipt = "",
                    reason = AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.k045f9f", "Цифровий підпис не відповідає полям документа")
                )
            }

            // 4. Чек перевірки: перші 16 hex-символів SHA-256 від полів документа
            val rawData = "$type|$holder|$docNumber|$issuer|$nonce"
            // The receipt is hashed over type, holder, docNumber, issuer and nonce but not exp, so
            // payloads that differ only in expiry give the same receipt.
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(rawData.toByteArray(StandardCharsets.UTF_8))
            // SHA-256 gives 32 bytes, and each becomes two lowercase hex digits, for 64 characters
            // in all. take(16) keeps the first 8 bytes, so a digest starting 0x3a, 0x07 begins
            // "3a07".
            val receiptHex = hashBytes.joinToString("") { "%02x".format(it) }.take(16)

            VerificationResult(
                isValid = true,
                documentType = type,
                holderName = holder,
                docNumber = docNumber,
                trustLevel = AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.k130d5d", "Рівень 4 • eIDAS High (Валідовано офлайн)"),
                verificationReceipt = "SHA256:$receiptHex",
                reason = AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.k66fe63", "Цифровий підпис реєстру BRALANIA дійсний. Документ справжній.")
            )
        } catch (e: Exception) {
            // Any exception from parsing or from the signer ends up here. No parsed values are
            // reused because parsing may not have finished, and e.message may be null.
            VerificationResult(
                isValid = false,
                documentType = AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.k4cc66f", "Невідомий"),
                holderName = AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.k9e301a", "Помилка формату"),
                docNumber = "—",
                trustLevel = AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.k667b4b", "ПОМИЛКА"),
                verificationReceipt = "",
                reason = AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.k57851c", "Помилка декодування W3C Verifiable Credential: {v0}", "v0" to e.message)
            )
        }
    }

    /**
     * Генерує W3C-подібний Verifiable Credential (VC) QR код для шерингу.
     */
    @Throws(JSONException::class)
    fun generateVerifiableQrPayload(docType: String, holder: String, docNum: String, isZkpOnly: Boolean): String {
        val currentTimeSec = System.currentTimeMillis() / 1000
        // The expiry is absolute Unix seconds, on the same clock as the verifier's currentTimeSec,
        // so the QR is accepted for 180 seconds after generation.
        val tokenExpiry = currentTimeSec + 180 // Термін дії 3 хвилини (180 сек)
        // UUID.toString begins with eight hex digits, so the nonce is those 8 characters. The
        // nonce goes into the signed fields and also into the id passed to signDocument.
        val randomNonce = UUID.randomUUID().toString().take(8)

        val creds = JSONObject().apply {
            put("type", docType)
            put("issuer", TRUSTED_ISSUER_DID)
            put("exp", tokenExpiry)
            put("nonce", randomNonce)
            // In this mode the holder and docNum arguments are ignored. Localized placeholders are
            // stored and signed instead, and the verifier checks them like any other values.
            if (isZkpOnly) {
                // ZK Proof: приховуємо ПІБ та номер (показуємо лише претензію "вік > 18 років" = true)
                put("holder", AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.k5490ed", "РЕЗИДЕНТ ПІДТВЕРДЖЕНИЙ"))
                put("doc_number", AppLocaleManager.tKey("companion.kt.OfflineCredentialVerifier.kf2b1f9", "ПРИХОВАНО (ZKP)"))
                put("zkp_claim", "age_over_18")
                put("zkp_result", true)
            } else {
                // Стандартна передача всіх полів
                put("holder", holder)
                put("doc_number", docNum)
                put("zkp_claim", "full_identity")
            }
            // Підпис ключем пристрою над полями, які перевіряє verifyCredentialPayload
            val signed = signedFields(docType, getString("holder"), getString("doc_number"), TRUSTED_ISSUER_DID, tokenExpiry, randomNonce)
            // The signed bytes come from getString on the values just put, so they match what
            // verifyCredentialPayload rebuilds. This step must stay after holder and doc_number
            // are set, because getString throws JSONException on a missing key.
            put("sig", SIGNATURE_PREFIX + DocumentSignerService.signDocument("VC-$randomNonce", signed, getString("holder"), "").signatureHash)
        }

        return creds.toString()
    }
}
