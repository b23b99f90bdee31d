/*
 * Resolves a partner code to a data-sharing request and turns a confirmed request into a receipt.
 * fetchRequestByCode trims the code and looks it up in a fixed map of three requests keyed by
 * four-digit codes. Any other four-character code gets a generic request instead.
 * submitSignedPackage takes a request from that lookup and records an access event through
 * DataAccessAuditLog using the request's requester, purpose and joined field list. It then returns
 * a receipt carrying the same generated hash. The object holds no mutable state, so the two calls
 * share nothing beyond the request passed between them.
 */
package ua.com.bralania.id.companion

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Obsługa żądań udostępnienia danych na podstawie kodu partnera (dane testowe).
 */
object RequestSharingService {

    /**
     * One partner's request. requestedFields holds display labels rather than keys, and
     * expiresMinutes is carried as data only, since nothing in this object reads it.
     */
    data class SharingRequest(
        val requestCode: String,
        val requesterName: String,
        val requesterCategory: String,
        val purpose: String,
        val requestedFields: List<String>,
        val expiresMinutes: Int
    )

    /**
     * Result of submitSignedPackage. Every receipt built here has isDelivered set to true, and
     * targetSystem repeats the requester name.
     */
    data class SharingConfirmationReceipt(
        val isDelivered: Boolean,
        val receiptHash: String,
        val targetSystem: String,
        val timestamp: String,
        val message: String
    )

    // Testowe żądania przypisane do stałych kodów partnerów
    private val MOCK_REQUESTS = mapOf(
        "4819" to SharingRequest(
            requestCode = "4819",
            requesterName = AppLocaleManager.tKey("companion.kt.RequestSharingService.k158203", "АТ \"Ощадбанк\""),
            requesterCategory = AppLocaleManager.tKey("companion.kt.RequestSharingService.kf0c626", "Банківські послуги"),
            purpose = AppLocaleManager.tKey("companion.kt.RequestSharingService.k0f45d1", "Оформлення депозитного рахунку резидента"),
            requestedFields = listOf(
                AppLocaleManager.tKey("companion.kt.RequestSharingService.ked4102", "ПІБ"),
                AppLocaleManager.tKey("companion.kt.RequestSharingService.k5b12dd", "Номер паспорта"),
                AppLocaleManager.tKey("companion.kt.RequestSharingService.k5e7c46", "РНОКПП (ІПН)"),
                AppLocaleManager.tKey("companion.kt.RequestSharingService.k4a8658", "Дата народження")
            ),
            expiresMinutes = 15
        ),
        "7204" to SharingRequest(
            requestCode = "7204",
            requesterName = AppLocaleManager.tKey("companion.kt.RequestSharingService.k1844a6", "Готель \"Premier Palace\""),
            requesterCategory = AppLocaleManager.tKey("companion.kt.RequestSharingService.k250121", "Готельні послуги"),
            purpose = AppLocaleManager.tKey("companion.kt.RequestSharingService.kf293f0", "Швидка реєстрація гостя без ксерокопій"),
            requestedFields = listOf(
                AppLocaleManager.tKey("companion.kt.RequestSharingService.ked4102", "ПІБ"),
                AppLocaleManager.tKey("companion.kt.RequestSharingService.k5b12dd", "Номер паспорта")
            ),
            expiresMinutes = 10
        ),
        "1390" to SharingRequest(
            requestCode = "1390",
            requesterName = AppLocaleManager.tKey("companion.kt.RequestSharingService.k01f3fe", "Автопрокат \"Kelvora Drive\""),
            requesterCategory = AppLocaleManager.tKey("companion.kt.RequestSharingService.k7e96d6", "Оренда транспорту"),
            purpose = AppLocaleManager.tKey("companion.kt.RequestSharingService.kb66b02", "Перевірка водійського посвідчення та віку 21+"),
            requestedFields = listOf(
                AppLocaleManager.tKey("companion.kt.RequestSharingService.ked4102", "ПІБ"),
                AppLocaleManager.tKey("companion.kt.RequestSharingService.k7f16be", "Номер водійського"),
                AppLocaleManager.tKey("companion.kt.RequestSharingService.k7ceeca", "Категорії")
            ),
            expiresMinutes = 20
        )
    )

    /**
     * Zwraca żądanie dla podanego kodu; nieznany kod o długości 4 znaków daje żądanie ogólne.
     */
    fun fetchRequestByCode(code: String): SharingRequest? {
        // Trimming makes " 4819 " match the same entry as "4819", and the length check below
        // counts characters without surrounding spaces.
        val sanitizedCode = code.trim()
        val knownRequest = MOCK_REQUESTS[sanitizedCode]
        if (knownRequest != null) return knownRequest
        
        // Wygeneruj ogólne żądanie dla dowolnego 4-znakowego kodu
        if (sanitizedCode.length == 4) {
            // Any other code of exactly four characters, digits or not, such as "ABCD", gets a
            // generic two-field request whose requester name embeds the code.
            return SharingRequest(
                requestCode = sanitizedCode,
                requesterName = AppLocaleManager.tKey("companion.kt.RequestSharingService.k6e21c3", "Сервіс-Партнер #{v0}", "v0" to sanitizedCode),
                requesterCategory = AppLocaleManager.tKey("companion.kt.RequestSharingService.k531b45", "Авторизований партнер KELVORA"),
                purpose = AppLocaleManager.tKey("companion.kt.RequestSharingService.k3af5b8", "Верифікація особистості за регламентом eIDAS"),
                requestedFields = listOf(
                    AppLocaleManager.tKey("companion.kt.RequestSharingService.ked4102", "ПІБ"),
                    AppLocaleManager.tKey("companion.kt.RequestSharingService.k8138d4", "Номер документа")
                ),
                expiresMinutes = 15
            )
        }
        // Codes of any other length, including an empty or blank string, give null.
        return null
    }

    /**
     * Tworzy potwierdzenie przekazania pakietu i rejestruje zdarzenie dostępu w dzienniku audytu.
     */
    fun submitSignedPackage(request: SharingRequest, holderName: String, docNumber: String, taxId: String): SharingConfirmationReceipt {
        // Takes the first 12 characters of a random UUID, which are 8 hex digits, a hyphen and 3
        // more hex digits, and upper-cases them; e.g. "1b4e28ba-2fa1-..." gives "1B4E28BA-2FA".
        val fakeHash = UUID.randomUUID().toString().take(12).uppercase()
        val finalHash = "RECEIPT-ZDR-$fakeHash"
        
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        // The timestamp uses local time and the device default locale.
        val dateFormatter = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
        val formattedDate = dateFormatter.format(Date())
        
        // Zarejestruj zdarzenie dostępu w dzienniku audytu
        DataAccessAuditLog.recordAccessEvent(
            accessorName = request.requesterName,
            purpose = request.purpose,
            fieldsShared = request.requestedFields.joinToString(", "),
            receiptHash = finalHash
        )
        
        // The audit entry is written before the receipt is built, so an exception from the log
        // call means no receipt is returned.
        return SharingConfirmationReceipt(
            isDelivered = true,
            receiptHash = finalHash,
            targetSystem = request.requesterName,
            timestamp = formattedDate,
            message = AppLocaleManager.tKey("companion.kt.RequestSharingService.k821bdc", "Завірену цифрову копію передано до {v0}. Тимчасовий пакет знищено (Zero Data Retention).", "v0" to request.requesterName)
        )
    }
}
