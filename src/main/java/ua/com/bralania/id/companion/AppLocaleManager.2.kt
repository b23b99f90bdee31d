package ua.com.bralania.id.companion

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object AppLocaleManager {

    @Volatile private var appContext: Context? = null

    @Volatile private var cacheLoaded: Boolean = false

    /** Language entry: code, native name and flag emoji. */
    data class LangOption(val code: String, val nameNative: String, val flag: String)

    private val bundles = ConcurrentHashMap<String, Map<String, String>>()
    private val sourceUkToKey = ConcurrentHashMap<String, String>()

    fun init(context: Context) {
        /**
         * The application context is kept instead of the passed one, so a passed Activity is not
         * retained.
         */
        appContext = context.applicationContext
        loadCache(context)
    }

    fun normalizeLang(code: String?): String {
        // Null becomes "". Case and underscores are folded first, so "uk_UA" becomes "uk-ua" and
        // then "uk". Unknown codes pass through unchanged.
        val raw = code?.trim()?.lowercase().orEmpty().replace('_', '-')
        return when (raw) {
            "ua", "uk", "uk-ua", "ukr" -> "uk"
            "en", "en-us", "en-gb" -> "en"
            "ru", "ru-ru", "rus" -> "ru"
            "cs", "cs-cz", "czech" -> "cs"
            "pl", "pl-pl", "polish" -> "pl"
            "fr", "fr-fr", "french" -> "fr"
            "de", "de-de", "nl", "nl-nl", "german" -> "de"
            "tr", "tr-tr", "turkish" -> "tr"
            "zh", "zh-cn", "zh-tw" -> "zh"
            "ja", "ja-jp", "jp" -> "ja"
            "ar", "ar-sa", "arabic" -> "ar"
            "he", "he-il", "he-il-u001b", "iw", "hebrew" -> "he"
            else -> raw
        }
    }

    fun currentLang(context: Context?): String? {
        return try {
            // The context argument is unused here. Any failure yields null, which getLanguage
            // treats as "no locale set".
            val locales = AppCompatDelegate.getApplicationLocales()
            normalizeLang(locales.toLanguageTags())
        } catch (_: Throwable) {
            null
        }
    }

    fun getLanguage(context: Context?): String {
        val cur = currentLang(context)
        // With no application locales, toLanguageTags() gives "", which normalizes to "", so the
        // stored preference is used. That value is returned without checking it against languages,
        // so "ru" can come back here.
        if (cur.isNullOrEmpty() && context != null) {
            val p = context.getSharedPreferences("bralania_prefs", Context.MODE_PRIVATE)
            return normalizeLang(p.getString("cached_lang_code", "uk"))
        }
        val normalized = normalizeLang(cur)
        // Several locales give a tag list such as "en-US,uk", which matches no alias and so falls
        // back to "uk".
        return if (languages.any { it.code == normalized }) normalized else "uk"
    }

    fun getCurrentBundle(): Map<String, String> {
        val ctx = appContext
        if (ctx == null) return emptyMap()
        // Unlike tKey, this falls back to English rather than Ukrainian, and it returns an empty
        // map until init has run.
        return bundles[getLanguage(ctx)] ?: bundles["en"] ?: emptyMap()
    }

    fun currentBundle(context: Context): Map<String, String> {
        ensureLoaded(context)
        val tag = getLanguage(context)
        return bundles[tag] ?: bundles["en"] ?: emptyMap()
    }

        @Volatile private var languages: List<LangOption> = listOf(
            LangOption("uk", "Українська", "🇺🇦"),
            LangOption("en", "English", "🇬🇧"),
            LangOption("cs", "Čeština", "🇨🇿"),
            LangOption("pl", "Polski", "🇵🇱"),
            LangOption("fr", "Français", "🇫🇷"),
            LangOption("de", "Deutsch", "🇩🇪"),
            LangOption("tr", "Türkçe", "🇹🇷"),
            LangOption("zh", "中文 (简体)", "🇨🇳"),
            LangOption("ja", "日本語", "🇯🇵"),
            LangOption("ar", "العربية", "🇸🇦"),
            LangOption("he", "עברית", "🇮🇱")
        )

        private val keys = setOf(
            "auth_checking",
            "auth_sign_in",
            "auth_sign_up",
            "auth_tab_signin",
            "auth_tab_signup",
            "auth_forgot_password",
            "auth_hint_email",
            "auth_hint_password",
            "auth_hint_password_new",
            "auth_hint_password_repeat",
            "auth_hint_2fa",
            "auth_error_empty",
            "auth_error_empty_2fa",
            "auth_error_password_mismatch",
            "auth_error_password_requirements",
            "auth_status_register_repeat",
            "btn_register",
            "auth_status_invalid_2fa",
            "auth_status_registration_complete",
            "auth_status_registration_preparing",
            "auth_status_syncing_universal_key",
            "auth_status_recovery_badge",
            "auth_status_partial",
            "auth_status_pnektch_access",
            "auth_status_failed",
            "auth_status_server",
            "common_success",
            "auth_status_feature_arrives_soon",
            "auth_title_module",
            "auth_status_connecting_zero_trust"
        )

        private val sourceText = mapOf(
            "auth_checking" to "Перевіряємо сесію…",
            "auth_sign_in" to "Увійти",
            "auth_sign_up" to "Зареєструватись",
            "auth_tab_signin" to "Вхід",
            "auth_tab_signup" to "Реєстрація",
            "auth_forgot_password" to "Забули пароль?",
            "auth_hint_email" to "Пошта",
            "auth_hint_password" to "Пароль",
            "auth_hint_password_new" to "Пароль (мін. 6 символів)",
            "auth_hint_password_repeat" to "Повторіть пароль",
            "auth_hint_2fa" to "Код 2FA",
            "auth_error_empty" to "Заповніть пошту та пароль",
            "auth_error_empty_2fa" to "Заповніть код з застосунку-автентифікатора",
            "auth_error_password_mismatch" to "Паролі не збігаються",
            "auth_error_password_requirements" to "Пароль: мін. 10 символів, літери та цифри",
            "auth_status_register_repeat" to "Повторіть пароль",
            "btn_register" to "Зареєструватись",
            "auth_status_invalid_2fa" to "Невірний 2FA код",
            "auth_status_registration_complete" to "Реєстрацію завершено. Відкрийте панель керування та увійдіть із e-mail і паролем.",
            "auth_status_registration_preparing" to "Готуємо обліковий запис…",
            "auth_status_syncing_universal_key" to "Синхронізуємо ключ з Hub…",
            "auth_status_recovery_badge" to "💾 Код відновлення",
            "auth_status_partial" to "🟡 Частково:",
            "auth_status_pnektch_access" to "Відкриваємо захищену частину доступу…",
            "auth_status_failed" to "🔴 Не вдалося підключитися",
            "auth_status_server" to "Перевірте пошту та пароль і повторіть вхід.",
            "common_success" to "✅",
            "auth_status_feature_arrives_soon" to "Швидко приєднаємо це локально.",
            "auth_title_module" to "Модуль",
            "auth_status_connecting_zero_trust" to "Підключаємо доступ напряму…"
        )


        private val SAFE_UI_ORIG_KEYS = setOf(
            "auth_sign_in",
            "auth_sign_up",
            "auth_tab_signin",
            "auth_tab_signup",
            "auth_forgot_password",
            "auth_hint_email",
            "auth_hint_password",
            "auth_hint_password_new",
            "auth_hint_password_repeat",
            "auth_hint_2fa",
            "btn_register",
        )

        private val idx: Map<String, String> = sourceText.entries.associate { (k, v) -> v to k }

        private fun persistCache(ctx: Context) {
            try {
                val root = JSONObject()
                val langs = JSONArray()
                for (l in languages) {
                    langs.put(JSONObject().put("code", l.code).put("name_native", l.nameNative).put("flag", l.flag))
                }
                root.put("languages", langs)
                val bund = JSONObject()
                for ((code, m) in bundles) {
                    val o = JSONObject()
                    for ((k, v) in m) o.put(k, v)
                    bund.put(code, o)
                }
                root.put("bundles", bund)
                // This is the same file loadCache reads first, so a written cache replaces the
                // asset on later starts. Write errors are ignored.
                File(ctx.filesDir, "i18n_hub_cache.json").writeText(root.toString(), Charsets.UTF_8)
            } catch (_: Exception) {
            }
        }

        fun tKey(key: String, fallback: String, vararg args: Pair<String, Any?>): String =
            tKey(appContext, key, fallback, *args)

        fun tKey(context: Context?, key: String, fallback: String, vararg args: Pair<String, Any?>): String {
            // appContext is preferred for loading, but the language is read from the passed
            // context when there is one.
            val ctx = appContext ?: context
            if (context != null) ensureLoaded(context) else if (ctx != null) ensureLoaded(ctx)
            val activeCtx = context ?: ctx
            val lang = getLanguage(activeCtx)
            var raw = bundles[lang]?.get(key)
            // The lookup order is the current language, then Ukrainian, then fallback. An empty
            // string counts as missing.
            if (raw.isNullOrEmpty() && lang != "uk") raw = bundles["uk"]?.get(key)
            var out = if (raw.isNullOrEmpty()) fallback else raw
            // Each "{name}" placeholder is replaced, and a null value becomes "". For example,
            // fallback "Hi {n}" with "n" to 3 gives "Hi 3".
            for ((k, v) in args) out = out.replace("{$k}", v?.toString().orEmpty())
            return out
        }

        @Synchronized
        private fun ensureLoaded(context: Context) {
            val ctx = context.applicationContext
            // An empty bundles map forces a reload even after cacheLoaded was set.
            if (cacheLoaded && bundles.isNotEmpty()) return
            loadCache(ctx)
        }

        /**
         * cacheLoaded is set before reading, so a failed load is not retried by ensureLoaded while
         * bundles holds anything. A cache file in filesDir takes precedence; the bundled asset is
         * read only when no such file exists.
         */
        private fun loadCache(ctx: Context) {
            cacheLoaded = true
            try {
                val file = File(ctx.filesDir, "i18n_hub_cache.json")
                if (file.exists()) {
                    val json = JSONObject(file.readText(Charsets.UTF_8))
                    loadBundleFromJson(json.optJSONObject("bundles"))
                    return
                }
                ctx.assets.open("i18n.json").use { input ->
                    val json = JSONObject(BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readText())
                    loadBundleFromJson(json.optJSONObject("bundles"))
                }
            } catch (_: Exception) {
                // On any read or parse error, bundles is rebuilt from defaultUk and defaultEn, and
                // each Ukrainian source text is indexed both as written and in its
                // stripLeadingStatusEmoji form.
                bundles.clear()
                if (bundles["uk"].isNullOrEmpty()) bundles["uk"] = defaultUk
                if (bundles["en"].isNullOrEmpty()) bundles["en"] = defaultEn
                // Repeated texts keep the last key: "Повторіть пароль" maps to
                // auth_status_register_repeat and "Зареєструватись" to btn_register.
                for ((k, src) in sourceText) {
                    sourceUkToKey[src] = k
                    sourceUkToKey[stripLeadingStatusEmoji(src)] = k
                }
            }
        }

        fun t(context: Context, ukText: String, enText: String, ruText: String): String {
            ensureLoaded(context)
            val lang = getLanguage(context)
            val trimmed = ukText.trim()
            val key = sourceUkToKey[trimmed] ?: sourceUkToKey[stripLeadingStatusEmoji(trimmed)]
            if (key != null) {
                val mapped = bundles[lang]?.get(key)
                if (!mapped.isNullOrEmpty()) return mapped
            }
            // Only en and ru have caller-supplied texts; every other language without a bundle
            // entry gets ukText.
            return when (lang) {
                "en" -> enText
                "ru" -> ruText
                else -> ukText
            }
        }

        fun translateString(lang: String, original: String): String {
            val trimmed = original.trim()
            // An unindexed text is returned untrimmed, exactly as passed.
            val key = sourceUkToKey[trimmed] ?: sourceUkToKey[stripLeadingStatusEmoji(trimmed)] ?: return original
            val tag = normalizeLang(lang)
            return bundles[tag]?.get(key) ?: bundles["uk"]?.get(key) ?: original
        }

        fun applyLocalizationToTree(context: Context, rootView: View, bottomNav: BottomNavigationView? = null) {
            ensureLoaded(context)
            val lang = getLanguage(context)
            traverseAndTranslate(rootView, lang)

            if (bottomNav != null) {
                bottomNav.menu?.let { m ->
                    m.findItem(R.id.nav_gateway)?.title = translateString(lang, "Шлюз")
                    m.findItem(R.id.nav_vault)?.title = translateString(lang, "Сейф")
                    m.findItem(R.id.nav_totp)?.title = translateString(lang, "2FA Коди")
                    m.findItem(R.id.nav_security)?.title = translateString(lang, "Безпека")
                }
            }
        }

        /** Returns the saved original text of a view, remembering it in a tag when it is a known source string. */
        private fun resolveOrigTag(view: View, tagId: Int, currentVal: CharSequence?): String? {
            val saved = view.getTag(tagId) as? String
            if (!saved.isNullOrEmpty()) return saved
            val raw = currentVal?.toString()
            if (raw.isNullOrEmpty()) return raw
            val t = raw.trim()
            // The original is tagged only when it is a known source text. This keeps later passes
            // translating from the original rather than from an earlier translation. Unknown text
            // is re-read from the view on every pass.
            if (sourceUkToKey.containsKey(t) || sourceUkToKey.containsKey(stripLeadingStatusEmoji(t))) {
                view.setTag(tagId, raw)
            }
            return raw
        }

        private fun traverseAndTranslate(view: View, lang: String) {
            // EditText and Button are both TextView subclasses, so they must be tested first. For
            // EditText only the hint is translated, never the user's input.
            if (view is EditText) {
                val tagId = R.id.bralania_i18n_orig_hint
                val origHint = resolveOrigTag(view, tagId, view.hint)
                if (!origHint.isNullOrEmpty()) view.hint = translateString(lang, origHint)
            } else if (view is Button) {
                val tagId = R.id.bralania_i18n_orig_text
                val origTxt = resolveOrigTag(view, tagId, view.text)
                if (!origTxt.isNullOrEmpty()) view.text = translateString(lang, origTxt)
            } else if (view is TextView) {
                val tagId = R.id.bralania_i18n_orig_text
                val origTxt = resolveOrigTag(view, tagId, view.text)
                if (!origTxt.isNullOrEmpty()) view.text = translateString(lang, origTxt)
            }

            // Children are visited after their parent, recursively through every nested ViewGroup.
            if (view is android.view.ViewGroup) {
                var i = 0
                val n = view.childCount
                while (i < n) {
                    traverseAndTranslate(view.getChildAt(i), lang)
                    i++
                }
            }
        }
    }
