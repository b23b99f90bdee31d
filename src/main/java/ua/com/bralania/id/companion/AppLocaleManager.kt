/*
 * Keeps per-language translation maps in memory and applies them to strings and view trees.
 * Bundles come from a packaged asset, a JSON cache in filesDir and a network hub. ensureLoaded
 * merges the local sources once, and syncFromHubAsync later fetches newer bundles on a worker
 * thread and rewrites the cache through persistCache. Alongside the bundles, sourceUkToKey maps
 * Ukrainian source texts to keys, so t, translateString and the view walk can find a translation
 * from the text a screen already shows. The active language is stored in private SharedPreferences
 * and checked by getLanguage against the known language list and the loaded bundles.
 */
package ua.com.bralania.id.companion

import android.content.Context
import android.os.Handler
import android.os.Looper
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
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The sync worker thread writes this singleton's state while other threads read it, which is why
 * the maps are concurrent and the flags volatile.
 */
object AppLocaleManager {
    private const val HUB_BASE = "https://studio.example"
    private const val HUB_APP = "companion"
    private const val FILE_CACHE = "i18n_hub_cache.json"
    private const val FILE_FALLBACK = "i18n_fallback.json"
    private const val PREFS = "bralania_locale_prefs"
    /**
     * Set to the application context by init and ensureLoaded, so overloads without a context can
     * still reach preferences and files.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Becomes true after the first full ensureLoaded pass; init does not set it, so the first
     * ensureLoaded still merges the asset and cache files.
     */
    @Volatile private var loaded = false
    /**
     * Stops a second hub sync from starting while one is running; the worker clears it in its
     * finally block.
     */
    @Volatile private var syncInFlight = false

    /**
     * Maps a language code to its key-to-text map; codes are stored normalized, so "ua" and
     * "uk-UA" entries land in the same "uk" map.
     */
    private val bundles = ConcurrentHashMap<String, MutableMap<String, String>>()
    /**
     * Reverse index from Ukrainian text to key. It is filled from uk bundle values under
     * "companion." keys, from legacySourceAliases and, when the cache read fails, from sourceText.
     */
    private val sourceUkToKey = ConcurrentHashMap<String, String>()
    /**
     * Created on first use; the timeouts (6 s connect, 10 s read) bound how long each hub request
     * can block the worker thread.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Trims and lower-cases the code. "ua", anything beginning with "uk" (for example "uk-ua"),
     * blank and null all become "uk"; other codes pass through, so " EN " becomes "en".
     */
    fun normalizeLang(code: String?): String {
        val raw = (code ?: "").trim().lowercase()
        return when {
            raw == "ua" || raw.startsWith("uk") -> "uk"
            raw.isBlank() -> "uk"
            else -> raw
        }
    }

    @Synchronized
    private fun ensureLoaded(context: Context?) {
        // Prefers the caller's application context and falls back to the stored one; with neither,
        // nothing loads and loaded stays false, so a later call with a context retries.
        val ctx = context?.applicationContext ?: appContext ?: return
        appContext = ctx
        // Because the method is synchronized, concurrent first calls load once; later calls only
        // refresh appContext.
        if (loaded) return
        // assets fallback
        try {
            // The asset is merged first and the cache second, so for a key present in both the
            // cache text overwrites the asset text; a missing or malformed file is skipped
            // silently.
            val text = ctx.assets.open(FILE_FALLBACK).bufferedReader(Charsets.UTF_8).use { it.readText() }
            ingestPayloadJson(text)
        } catch (_: Exception) { /* ignore */ }
        // file cache
        try {
            val f = File(ctx.filesDir, FILE_CACHE)
            if (f.exists()) ingestPayloadJson(f.readText(Charsets.UTF_8))
        } catch (_: Exception) { /* ignore */ }
        // Added last, so the four navigation source texts map to their nav keys even if a bundle
        // value indexed the same text under another key.
        sourceUkToKey.putAll(legacySourceAliases)
        loaded = true
    }

    @Throws(JSONException::class)
    private fun ingestPayloadJson(rawJson: String) {
        // Expects an optional "languages" array of objects with code, name_native and flag, and an
        // optional "bundles" object of language to key-to-text objects; persistCache writes the
        // same shape. A parse failure throws to the caller, which ignores it.
        val root = JSONObject(rawJson)
        val langsArr = root.optJSONArray("languages")
        if (langsArr != null && langsArr.length() > 0) {
            val list = mutableListOf<LangOption>()
            for (i in 0 until langsArr.length()) {
                val item = langsArr.optJSONObject(i) ?: continue
                // An item with no code yields an empty string, which normalizeLang turns into
                // "uk".
                val code = normalizeLang(item.optString("code"))
                if (code.isBlank()) continue
                // Missing fields fall back: name_native to the upper-cased code ("de" gives "DE"),
                // flag to the globe symbol.
                list.add(LangOption(code, item.optString("name_native", code.uppercase()), item.optString("flag", "🌐")))
            }
            // The language list is replaced only when at least one item was read, so an empty or
            // absent array keeps the current list.
            if (list.isNotEmpty()) languages = list
        }

        loadBundleFromJson(root.optJSONObject("bundles"))
    }

    private fun loadBundleFromJson(bundlesObj: JSONObject?) {
        if (bundlesObj == null) return
        val it = bundlesObj.keys()
        while (it.hasNext()) {
            val rawKey = it.next()
            // Several raw keys may normalize to one code; their entries merge into the same map,
            // and a later key's value replaces an earlier one for the same message key.
            val lang = normalizeLang(rawKey)
            val bundleObj = bundlesObj.optJSONObject(rawKey) ?: continue
            // getOrPut keeps an existing map, so values merge in place instead of replacing the
            // whole bundle.
            val map = bundles.getOrPut(lang) { ConcurrentHashMap() }
            val keys = bundleObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = bundleObj.optString(k)
                // Empty values are skipped, so they never overwrite an existing translation.
                if (v.isNullOrEmpty()) continue
                map[k] = v
                // Only Ukrainian values under "companion." keys are indexed. The exact trimmed
                // text overwrites any earlier mapping, while the emoji-stripped variant is added
                // only if free; "🔒 Сейф" would also index "Сейф" unless "Сейф" is already taken.
                if (lang == "uk" && k.startsWith("companion.")) {
                    sourceUkToKey[v.trim()] = k
                    val stripped = stripLeadingStatusEmoji(v)
                    if (stripped.isNotEmpty()) sourceUkToKey.putIfAbsent(stripped, k)
                }
            }
        }
    }

    /**
     * Removes one leading run of the listed status symbols plus following whitespace, then trims:
     * "⚠️  Увага" becomes "Увага", and text without such a prefix is only trimmed.
     */
    private fun stripLeadingStatusEmoji(s: String): String {
        return s.trim().replace(Regex("^[🔴🟢⚠️🔑⚡📷✉️🪪🛡️🚨📜⚙📡🔒●]+\\s*"), "").trim()
    }

    fun getAvailableLanguages(context: Context): List<LangOption> {
        ensureLoaded(context)
        return languages
    }

    /**
     * Without any context it returns "uk" without reading preferences.
     */
    fun getLanguage(context: Context? = appContext): String {
        val ctx = context ?: appContext ?: return "uk"
        ensureLoaded(ctx)
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val code = normalizeLang(sp.getString("active_lang", "uk"))
        val available = languages.map { it.code }
        // A stored code is kept when it is in the language list or has a loaded bundle. For
        // example, "ru" is absent from the default list but is accepted once a ru bundle has been
        // fetched; otherwise the result is "uk".
        if (available.isEmpty() || code in available || bundles.containsKey(code)) return code
        return "uk"
    }

    fun setLanguage(context: Context, lang: String) {
        ensureLoaded(context)
        val code = normalizeLang(lang)
        // apply() writes to disk asynchronously, but the in-memory preferences return the new
        // value to the next getLanguage call at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("active_lang", code).apply()
        // A language without a loaded bundle starts a hub sync; until it finishes, getLanguage
        // accepts the code only if it is in the language list.
        if (!bundles.containsKey(code)) syncFromHubAsync(context)
    }

    fun getLanguageBadgeCode(context: Context): String {
        val code = getLanguage(context)
        val info = getAvailableLanguages(context).firstOrNull { it.code == code }
        val flag = info?.flag ?: "🌐"
        // Ukrainian is shown as "UA" instead of its code. With the default list, "uk" gives "🇺🇦
        // UA" and "de" gives "🇩🇪 DE"; a code missing from the list gets the globe symbol.
        val short = if (code == "uk") "UA" else code.uppercase()
        return "$flag $short"
    }

    /**
     * Подтягивает актуальные бандлы с hub.
     */
    fun syncFromHubAsync(context: Context, onSynced: (() -> Unit)? = null) {
        // The worker keeps the application context, not the context that was passed in.
        val ctx = context.applicationContext
        ensureLoaded(ctx)
        // While a sync runs, further calls return at once and their onSynced is never invoked.
        if (syncInFlight) return
        syncInFlight = true
        Thread {
            try {
                val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // 1) manifest -> языки
                val request = Request.Builder()
                    .url("$HUB_BASE/api/public/translations/ecosystem/manifest")
                    .build()
                // Step one: the manifest may replace the language list, and a non-2xx reply or
                // blank body leaves it unchanged. A network or parse failure here falls to the
                // outer catch, which skips the bundle downloads and the callback.
                httpClient.newCall(request).execute().use { resp ->
                    if (resp.isSuccessful) {
                        val body = resp.body?.string().orEmpty()
                        if (body.isNotBlank()) {
                            val root = JSONObject(body)
                            val langsArr = root.optJSONArray("languages")
                            if (langsArr != null && langsArr.length() > 0) {
                                val list = mutableListOf<LangOption>()
                                for (i in 0 until langsArr.length()) {
                                    val item = langsArr.optJSONObject(i) ?: continue
                                    val code = normalizeLang(item.optString("code"))
                                    if (code.isNotBlank()) {
                                        list.add(LangOption(code, item.optString("name_native", code.uppercase()), item.optString("flag", "🌐")))
                                    }
                                }
                                if (list.isNotEmpty()) languages = list
                            }
                        }
                    }
                }

                // 2) bundles for uk + active + ru + en + hu
                var anyUpdated = false
                // Read after the manifest step, so the active language is checked against the
                // possibly updated list.
                val activeLang = getLanguage(ctx)
                // The linked set keeps this order and drops duplicates; with active "en" the fetch
                // order is uk, en, ru, hu.
                val langsToFetch = linkedSetOf<String>().apply {
                    add("uk"); add(activeLang); add("ru"); add("en"); add("hu")
                }
                for (lang in langsToFetch) {
                    val etagKey = "hub_etag_$lang"
                    val prevEtag = sp.getString(etagKey, null)
                    val requestBuilder = Request.Builder()
                        .url("$HUB_BASE/api/public/translations/ecosystem/bundle/$HUB_APP/$lang?include_common=true")
                    // The stored ETag is sent only when a bundle for that language is in memory,
                    // so a language with no bundle gets a full body instead of a not-modified
                    // reply.
                    if (!prevEtag.isNullOrBlank() && bundles.containsKey(lang)) {
                        requestBuilder.header("If-None-Match", prevEtag)
                    }
                    try {
                        // A 304 reply does not count as successful in OkHttp, so the block returns
                        // early and the existing bundle and ETag stay unchanged. Each language has
                        // its own try, so one failure does not stop the rest.
                        httpClient.newCall(requestBuilder.build()).execute().use { resp ->
                            if (!resp.isSuccessful) return@use
                            val payload = resp.body?.string().orEmpty()
                            if (payload.isNotBlank()) {
                                val root = JSONObject(payload)
                                val msgs = root.optJSONObject("messages")
                                if (msgs != null) {
                                    // Entries under "messages" merge into the existing map; unlike
                                    // loadBundleFromJson, only the exact trimmed Ukrainian text is
                                    // indexed here, with no emoji-stripped variant.
                                    val map = bundles.getOrPut(lang) { ConcurrentHashMap() }
                                    val ks = msgs.keys()
                                    while (ks.hasNext()) {
                                        val k = ks.next()
                                        val v = msgs.optString(k)
                                        if (v.isNullOrEmpty()) continue
                                        map[k] = v
                                        if (lang == "uk" && k.startsWith("companion.")) {
                                            sourceUkToKey[v.trim()] = k
                                        }
                                    }
                                    anyUpdated = true
                                }
                            }
                            // The ETag is saved after any successful reply, even one with a blank
                            // body or no "messages" object.
                            resp.header("ETag")?.let { sp.edit().putString(etagKey, it).apply() }
                        }
                    } catch (_: Exception) { /* offline ok */ }
                }

                // The cache file is rewritten only when at least one bundle received messages.
                if (anyUpdated) persistCache(ctx)
                if (onSynced != null) {
                    // The callback runs on the main thread after every language has been tried,
                    // whether or not anything changed; it is skipped if the outer try failed.
                    Handler(Looper.getMainLooper()).post { onSynced() }
                }
            } catch (_: Exception) { /* ignore */ }
            finally {
                // Reset in finally so a failed sync does not block later ones.
                syncInFlight = false
            }
        }.start()
    }

    @Volatile private var cacheLoaded: Boolean = false

    /** Language entry: code, native name and flag emoji. */
    data class LangOption(val code: String, val nameNative: String, val flag: String)

    /**
     * Loads cached bundles without setting loaded, so the first ensureLoaded still merges the
     * asset and cache on top.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        loadCache(context)
    }

    fun currentLang(context: Context?): String? {
        return try {
            // Reads the AppCompat per-app locales instead of the stored preference. Tags
            // "uk-UA,en" normalize to "uk", and an empty locale list gives "" and so "uk"; any
            // throwable gives null.
            val locales = AppCompatDelegate.getApplicationLocales()
            normalizeLang(locales.toLanguageTags())
        } catch (_: Throwable) {
            null
        }
    }

    fun getCurrentBundle(): Map<String, String> {
        val ctx = appContext
        if (ctx == null) return emptyMap()
        // When the active language has no map, it falls back to the English bundle, not the
        // Ukrainian one; with no application context it returns an empty map.
        return bundles[getLanguage(ctx)] ?: bundles["en"] ?: emptyMap()
    }

    fun currentBundle(context: Context): Map<String, String> {
        ensureLoaded(context)
        val tag = getLanguage(context)
        // Same lookup as getCurrentBundle, but loads with the given context first.
        return bundles[tag] ?: bundles["en"] ?: emptyMap()
    }

    /**
     * Replaced as a whole by ingestPayloadJson or the manifest sync; being volatile, readers see
     * either the old list or the new one.
     */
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


    /** Source texts of the bottom navigation, indexed to their keys (see ensureLoaded). */
    private val legacySourceAliases = mapOf(
        "Шлюз" to "companion.nav.gateway",
        "Сейф" to "companion.nav.vault",
        "2FA Коди" to "companion.nav.totp",
        "Безпека" to "companion.nav.security"
    )

    /** Built-in bundles, used when neither the cache nor the asset can be read (see loadCache). */
    private val defaultUk: MutableMap<String, String> =
        ConcurrentHashMap(sourceText + legacySourceAliases.entries.associate { (text, key) -> key to text })

    /**
     * English counterparts of defaultUk under the same keys, including the four navigation keys.
     */
    private val defaultEn: MutableMap<String, String> = ConcurrentHashMap(mapOf(
        "companion.nav.gateway" to "Gateway",
        "companion.nav.vault" to "Vault",
        "companion.nav.totp" to "2FA Codes",
        "companion.nav.security" to "Security",
        "auth_checking" to "Checking the session…",
        "auth_sign_in" to "Sign in",
        "auth_sign_up" to "Sign up",
        "auth_tab_signin" to "Sign in",
        "auth_tab_signup" to "Registration",
        "auth_forgot_password" to "Forgot password?",
        "auth_hint_email" to "E-mail",
        "auth_hint_password" to "Password",
        "auth_hint_password_new" to "Password (min. 6 characters)",
        "auth_hint_password_repeat" to "Repeat the password",
        "auth_hint_2fa" to "2FA code",
        "auth_error_empty" to "Enter the e-mail and password",
        "auth_error_empty_2fa" to "Enter the code from the authenticator app",
        "auth_error_password_mismatch" to "The passwords do not match",
        "auth_error_password_requirements" to "Password: min. 10 characters, letters and digits",
        "auth_status_register_repeat" to "Repeat the password",
        "btn_register" to "Sign up",
        "auth_status_invalid_2fa" to "Wrong 2FA code",
        "auth_status_registration_complete" to "Registration complete. Open the dashboard and sign in with your e-mail and password.",
        "auth_status_registration_preparing" to "Preparing the account…",
        "auth_status_syncing_universal_key" to "Syncing the key with the Hub…",
        "auth_status_recovery_badge" to "💾 Recovery code",
        "auth_status_partial" to "🟡 Partly:",
        "auth_status_pnektch_access" to "Opening the protected part of the access…",
        "auth_status_failed" to "🔴 Could not connect",
        "auth_status_server" to "Check the e-mail and password and sign in again.",
        "common_success" to "✅",
        "auth_status_feature_arrives_soon" to "We will add this locally soon.",
        "auth_title_module" to "Module",
        "auth_status_connecting_zero_trust" to "Connecting the access directly…"
    ))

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

    /**
     * Writes the current languages and every bundle as one JSON object in the shape
     * ingestPayloadJson reads, replacing the whole file; any failure is swallowed.
     */
    private fun persistCache(ctx: Context) {
        try {
            val root = JSONObject()
            val langs = JSONArray()
            for (l in languages) {
                langs.put(JSONObject().put("code", l.code).put("name_native", l.nameNative).put("flag", l.flag))
            }
            root.put("languages", langs)
            val bund = JSONObject()
            // Iterators over the concurrent maps do not throw if the sync thread writes meanwhile,
            // so the snapshot may mix old and new entries.
            for ((code, m) in bundles) {
                val o = JSONObject()
                for ((k, v) in m) o.put(k, v)
                bund.put(code, o)
            }
            root.put("bundles", bund)
            File(ctx.filesDir, FILE_CACHE).writeText(root.toString(), Charsets.UTF_8)
        } catch (_: Exception) {
        }
    }

    /**
     * Uses the stored application context; before init or ensureLoaded it is null and the language
     * resolves to "uk".
     */
    fun tKey(key: String, fallback: String, vararg args: Pair<String, Any?>): String =
        tKey(appContext, key, fallback, *args)

    fun tKey(context: Context?, key: String, fallback: String, vararg args: Pair<String, Any?>): String {
        // For ctx the stored application context wins over the argument, but a given argument is
        // what loading and the language lookup use.
        val ctx = appContext ?: context
        if (context != null) ensureLoaded(context) else if (ctx != null) ensureLoaded(ctx)
        val activeCtx = context ?: ctx
        val lang = getLanguage(activeCtx)
        var raw = bundles[lang]?.get(key)
        // Lookup order is the active language, then the Ukrainian bundle, then the fallback
        // argument; empty strings count as missing.
        if (raw.isNullOrEmpty() && lang != "uk") raw = bundles["uk"]?.get(key)
        var out = if (raw.isNullOrEmpty()) fallback else raw
        // Each pair replaces every "{name}" in the result, fallback included, with the value's
        // string, or with "" for null; "Code {n}" with "n" to 42 gives "Code 42".
        for ((k, v) in args) out = out.replace("{$k}", v?.toString().orEmpty())
        return out
    }

    /**
     * cacheLoaded is set before reading. A cache file in filesDir takes precedence; the bundled
     * asset is read only when no such file exists.
     */
    private fun loadCache(ctx: Context) {
        cacheLoaded = true
        try {
            val file = File(ctx.filesDir, FILE_CACHE)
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
            // On any read or parse failure all bundles are discarded and the built-in uk and en
            // maps are installed; those map objects themselves become the live bundles, so later
            // merges write into them.
            bundles.clear()
            if (bundles["uk"].isNullOrEmpty()) bundles["uk"] = defaultUk
            if (bundles["en"].isNullOrEmpty()) bundles["en"] = defaultEn
            // Each source text is indexed both as written and with its status symbol stripped, so
            // "🔴 Не вдалося підключитися" also maps as "Не вдалося підключитися"; no "companion."
            // filter applies here.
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
        // Finds the key from the trimmed Ukrainian text, then from its emoji-stripped form, and
        // returns the active language's bundle text when that is non-empty.
        val key = sourceUkToKey[trimmed] ?: sourceUkToKey[stripLeadingStatusEmoji(trimmed)]
        if (key != null) {
            val mapped = bundles[lang]?.get(key)
            if (!mapped.isNullOrEmpty()) return mapped
        }
        // With no key or translation, the inline text is chosen by language: every language other
        // than en and ru, uk included, gets ukText as passed and untrimmed, and the Ukrainian
        // bundle is not consulted.
        return when (lang) {
            "en" -> enText
            "ru" -> ruText
            else -> ukText
        }
    }

    fun translateString(lang: String, original: String): String {
        val trimmed = original.trim()
        // Text that is not an indexed source string comes back unchanged, with its original
        // whitespace.
        val key = sourceUkToKey[trimmed] ?: sourceUkToKey[stripLeadingStatusEmoji(trimmed)] ?: return original
        val tag = normalizeLang(lang)
        // Falls back to the Ukrainian bundle and then to the original text.
        return bundles[tag]?.get(key) ?: bundles["uk"]?.get(key) ?: original
    }

    fun applyLocalizationToTree(context: Context, rootView: View, bottomNav: BottomNavigationView? = null) {
        ensureLoaded(context)
        val lang = getLanguage(context)
        traverseAndTranslate(rootView, lang)

        if (bottomNav != null) {
            // Menu titles are looked up from fixed Ukrainian source strings, not from the current
            // titles, so repeated calls still work after earlier translations; ensureLoaded adds
            // these four texts to the index through legacySourceAliases.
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
        // A saved tag wins over the view's current text, so switching languages again translates
        // from the Ukrainian original and not from an earlier translation.
        val saved = view.getTag(tagId) as? String
        if (!saved.isNullOrEmpty()) return saved
        val raw = currentVal?.toString()
        if (raw.isNullOrEmpty()) return raw
        val t = raw.trim()
        // Only recognized source texts are tagged; other text is returned untagged, and
        // translateString then leaves it unchanged.
        if (sourceUkToKey.containsKey(t) || sourceUkToKey.containsKey(stripLeadingStatusEmoji(t))) {
            view.setTag(tagId, raw)
        }
        return raw
    }

    private fun traverseAndTranslate(view: View, lang: String) {
        // EditText and Button are subclasses of TextView, so they are tested first; for an
        // EditText only the hint is translated and the typed text is left alone.
        if (view is EditText) {
            // Hints use their own tag id, separate from the text tag that buttons and text views
            // share.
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

        // Children are visited depth-first, and childCount is read once before the loop.
        if (view is ViewGroup) {
            var i = 0
            val n = view.childCount
            while (i < n) {
                traverseAndTranslate(view.getChildAt(i), lang)
                i++
            }
        }
    }
}
