package ua.com.bralania.id.companion

import android.app.assist.AssistStructure
import android.net.Uri
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews

/**
 * BRALANIA ID Companion — Android Autofill Service
 *
 * Архітектурний ланцюжок:
 *   1. Система Android викликає onFillRequest коли юзер відкриває форму входу.
 *   2. Сервіс парсить дерево UI (AssistStructure) і виявляє пару полів (логін + пароль).
 *   3. Дешифрує збережені дані з SecurePasswordVaultService.
 *   4. Формує FillResponse з варіантами автозаповнення.
 */
class BralaniaAutofillService : AutofillService() {

    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback
    ) {
        // Перевіряємо, чи увімкнено сервіс автозаповнення
        if (!SecurityAttestationManager.isAutofillServiceEnabled(this)) {
            callback.onSuccess(null)
            return
        }

        // Якщо користувач не авторизований, повертаємо порожню відповідь
        if (!SecurityAttestationManager.isUserAuthorized(this)) {
            callback.onSuccess(null)
            return
        }

        val fillContexts = request.fillContexts
        if (fillContexts.isEmpty()) {
            callback.onSuccess(null)
            return
        }

        // Беремо структуру останнього контексту заповнення
        val latestContext = fillContexts.last()
        val structure = latestContext.structure

        val parsedFields = ParsedAutofillFields()
        traverseStructure(structure, parsedFields)

        // Якщо не знайдено ні логіна, ні пароля — повертаємо пустишку
        if (parsedFields.usernameId == null && parsedFields.passwordId == null) {
            // Continuing needs just one of the two fields, so a form with only a password box or
            // only a login box is still served.
            callback.onSuccess(null)
            return
        }

        try {
            // Ініціалізуємо захищений сейф
            SecurePasswordVaultService.initVault(this)
            val items = SecurePasswordVaultService.getAllItems()

            if (items.isEmpty()) {
                callback.onSuccess(null)
                return
            }

            val responseBuilder = FillResponse.Builder()
            var foundAny = false

            val requesterPackage = structure.activityComponent?.packageName
            for (item in items) {
                // Only an entry saved for this web domain or this app is offered
                if (!matchesRequester(item.websiteUrl, parsedFields.webDomain, requesterPackage)) continue
                // The same row, built from the platform list layout under this service's own
                // package, is the dataset's label and also each field's presentation.
                val presentationView = RemoteViews(packageName, android.R.layout.simple_list_item_1).apply {
                    setTextViewText(android.R.id.text1, "🔐 BRALANIA ID: ${item.title} (${item.username})")
                }

                val datasetBuilder = Dataset.Builder(presentationView)
                // A dataset is added only after at least one field received a value.
                var hasValue = false

                // Заповнюємо поле логіна
                if (parsedFields.usernameId != null) {
                    datasetBuilder.setValue(
                        parsedFields.usernameId!!,
                        AutofillValue.forText(item.username),
                        presentationView
                    )
                    hasValue = true
                }

                // Заповнюємо поле пароля (тільки якщо дешифрування вдалося)
                if (parsedFields.passwordId != null) {
                    val decryptedPass = SecurePasswordVaultService.decryptField(
                        item.encryptedPasswordCipherHex,
                        item.passwordIvHex
                    )
                    // An empty result, or one starting with "[", is treated as a failed
                    // decryption. The password is then left out, but the entry can still fill the
                    // username.
                    if (decryptedPass.isNotEmpty() && !decryptedPass.startsWith("[")) {
                        datasetBuilder.setValue(
                            parsedFields.passwordId!!,
                            AutofillValue.forText(decryptedPass),
                            presentationView
                        )
                        hasValue = true
                    }
                }

                if (hasValue) {
                    responseBuilder.addDataset(datasetBuilder.build())
                    foundAny = true
                }
            }

            // One audit event covers the whole response, however many datasets it holds.
            if (foundAny) {
                // Запис в аудит-лог BRALANIA ID
                DataAccessAuditLog.recordAccessEvent(
                    "ANDROID_AUTOFILL",
                    AppLocaleManager.tKey("companion.kt.BralaniaAutofillService.k263db0", "Автозаповнення облікових даних із сейфа BRALANIA ID"),
                    "AES-256-GCM Decrypted Credential",
                    "SHA256:AUTOFILL_SERVED"
                )
                callback.onSuccess(responseBuilder.build())
            } else {
                callback.onSuccess(null)
            }
        } catch (e: Exception) {
            // Any failure while reading or decrypting discards the datasets built so far.
            callback.onSuccess(null)
        }
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        // Збереження не виконується
        callback.onSuccess()
    }

    // ── Внутрішні структури аналізу дерева полів введення ────────────────

    private class ParsedAutofillFields {
        /**
         * Each of these holds the first match in traversal order and is never overwritten.
         */
        var usernameId: AutofillId? = null
        var passwordId: AutofillId? = null
        var webDomain: String? = null
    }

    /**
     * A web form matches an entry whose site is its domain or a parent of it; an app's form
     * matches an entry saved as androidapp://<package name>.
     */
    private fun matchesRequester(websiteUrl: String, webDomain: String?, packageName: String?): Boolean {
        val url = websiteUrl.trim()
        val host = Uri.parse(if (url.contains("://")) url else "https://$url").host?.lowercase() ?: return false
        if (!webDomain.isNullOrEmpty()) {
            val domain = webDomain.lowercase()
            return !url.startsWith("androidapp://") && (domain == host || domain.endsWith(".$host"))
        }
        return url.startsWith("androidapp://") && host == packageName?.lowercase()
    }

    private fun traverseStructure(structure: AssistStructure, out: ParsedAutofillFields) {
        // Windows are visited in index order, and each is searched depth-first from its root,
        // parents before children.
        for (i in 0 until structure.windowNodeCount) {
            val windowNode = structure.getWindowNodeAt(i)
            val viewNode = windowNode.rootViewNode
            traverseViewNode(viewNode, out)
        }
    }

    private fun traverseViewNode(node: AssistStructure.ViewNode, out: ParsedAutofillFields) {
        // The first non-null web domain met in this pre-order walk is kept for the whole request.
        if (out.webDomain == null) out.webDomain = node.webDomain
        val autofillId = node.autofillId
        if (autofillId != null) {
            val hints = node.autofillHints
            val hint = (node.hint ?: "").lowercase()
            val idEntry = (node.idEntry ?: "").lowercase()
            // Only the variation bits are compared; the input class bits are not checked.
            val variation = node.inputType and InputType.TYPE_MASK_VARIATION

            val isPasswordType = variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

            // Hints from the autofill API are matched ignoring case. The placeholder hint and the
            // resource id entry are lowercased first, so "pass" also matches ids such as
            // "passcode".
            val isPasswordHint = hints?.any { it.contains("password", ignoreCase = true) } == true ||
                    isPasswordType ||
                    hint.contains("пароль") || hint.contains("password") ||
                    idEntry.contains("pass")

            val isUsernameHint = hints?.any {
                it.contains("username", ignoreCase = true) ||
                it.contains("emailAddress", ignoreCase = true)
            } == true ||
                    hint.contains("email") || hint.contains("пошта") || hint.contains("логін") || hint.contains("login") ||
                    idEntry.contains("email") || idEntry.contains("user")

            // Password wins: a field matching both tests becomes a password candidate only, and
            // never the username.
            if (isPasswordHint) {
                if (out.passwordId == null) {
                    out.passwordId = autofillId
                }
            } else if (isUsernameHint) {
                if (out.usernameId == null) {
                    out.usernameId = autofillId
                }
            }
        }

        // Recursion depth equals the depth of the view tree.
        for (i in 0 until node.childCount) {
            traverseViewNode(node.getChildAt(i), out)
        }
    }
}
