package ua.com.bralania.id.companion

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

object AppLocaleManager {
    private const val HUB_BASE = "https://studio.example"
    private const val HUB_APP = "companion"
    private const val FILE_CACHE = "i18n_hub_cache.json"
    private const val FILE_FALLBACK = "i18n_fallback.json"
    private const val PREFS = "bralania_locale_prefs"
    @Volatile private var appContext: Context? = null
    @Volatile private var loaded = false
    @Volatile private var syncInFlight = false

    private val bundles = ConcurrentHashMap<String, MutableMap<String, String>>()
    private val sourceUkToKey = ConcurrentHashMap<String, String>()
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Maps "ua", anything starting with "uk" and blank input to "uk". For example " UK-ua "
     * becomes "uk" and null becomes "uk".
     */
    fun normalizeLang(code: String?): String {
        val raw = (code ?: "").trim().lowercase()
        return when {
            raw == "ua" || raw.startsWith("uk") -> "uk"
            raw.isBlank() -> "uk"
            else -> raw
        }
    }

    fun init(context: Context) {
        appContext = context.applicationContext
        ensureLoaded(context.applicationContext)
    }

    @Synchronized
    private fun ensureLoaded(context: Context?) {
        val ctx = context?.applicationContext ?: appContext ?: return
        appContext = ctx
        // Loading runs once per process. It is marked done even if both sources failed, so it is
        // not retried.
        if (loaded) return
        // assets fallback
        try {
            val text = ctx.assets.open(FILE_FALLBACK).bufferedReader(Charsets.UTF_8).use { it.readText() }
            ingestPayloadJson(text)
        } catch (_: Exception) { /* ignore */ }
        // file cache
        try {
            val f = File(ctx.filesDir, FILE_CACHE)
            if (f.exists()) ingestPayloadJson(f.readText(Charsets.UTF_8))
        } catch (_: Exception) { /* ignore */ }
        // Added last, so these entries overwrite any mapping from bundle text.
        sourceUkToKey.putAll(legacySourceAliases)
        loaded = true
    }

    @Throws(JSONException::class)
    private fun ingestPayloadJson(rawJson: String) {
        val root = JSONObject(rawJson)
        val langsObj = root.optJSONArray("languages")
        if (langsObj != null && langsObj.length() > 0) {
            val list = mutableListOf<LangOption>()
            for (i in 0 until langsObj.length()) {
                val item = langsObj.optJSONObject(i) ?: continue
                val code = normalizeLang(item.optString("code"))
                if (code.isBlank()) continue
                list.add(LangOption(code, item.optString("name_native", code.uppercase()), item.optString("flag", "🌐")))
            }
            // An empty or unusable list keeps the current languages.
            if (list.isNotEmpty()) languages = list
        }

        val bundlesObj = root.optJSONObject("bundles") ?: return
        val it = bundlesObj.keys()
        while (it.hasNext()) {
            val rawKey = it.next()
            // Keys are normalized, so "ua" and "uk" bundles merge into one map. Maps are merged,
            // never cleared.
            val lang = normalizeLang(rawKey)
            val bundleObj = bundlesObj.optJSONObject(rawKey) ?: continue
            val map = bundles.getOrPut(lang) { ConcurrentHashMap() }
            val keys = bundleObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = bundleObj.optString(k)
                // Skips empty values so they cannot blank existing text.
                if (v.isNullOrEmpty()) continue
                map[k] = v
                if (lang == "uk" && k.startsWith("companion.")) {
                    sourceUkToKey[v.trim()] = k
                    val stripped = stripLeadingStatusEmoji(v)
                    // The stripped form never displaces an existing entry, so an exact match from
                    // another key wins.
                    if (stripped.isNotEmpty()) sourceUkToKey.putIfAbsent(stripped, k)
                }
            }
        }
    }

    private fun stripLeadingStatusEmoji(s: String): String {
        // Removes a leading run of listed symbols plus following spaces, so "🔴 Offline" becomes
        // "Offline".
        return s.trim().replace(Regex("^[🔴🟢⚠️🔑⚡📷✉️🪪🛡️🚨📜⚙📡🔒●]+\\s*"), "").trim()
    }

    fun getAvailableLanguages(context: Context): List<LangOption> {
        ensureLoaded(context)
        return languages
    }

    fun getLanguage(context: Context? = appContext): String {
        val ctx = context ?: appContext ?: return "uk"
        ensureLoaded(ctx)
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val code = normalizeLang(sp.getString("active_lang", "uk"))
        val available = languages.map { it.code }
        // A stored code is kept if no language list exists, it is listed, or a bundle for it is
        // loaded. Otherwise "uk" is returned.
        if (available.isEmpty() || code in available || bundles.containsKey(code)) return code
        return "uk"
    }

    fun setLanguage(context: Context, lang: String) {
        ensureLoaded(context)
        val code = normalizeLang(lang)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("active_lang", code).apply()
        // Fetches only when no bundle for the code is in memory.
        if (!bundles.containsKey(code)) syncFromHubAsync(context)
    }

    fun getLanguageBadgeCode(context: Context): String {
        val code = getLanguage(context)
        val info = getAvailableLanguages(context).firstOrNull { it.code == code }
        val flag = info?.flag ?: "🌐"
        // "uk" is shown as "UA". A code with no list entry gets the globe, as in "🌐 EN".
        val short = if (code == "uk") "UA" else code.uppercase()
        return "$flag $short"
    }

    /**
     * Подтягивает актуальные бандлы с hub.
     */
    fun syncFromHubAsync(context: Context, onSynced: (() -> Unit)? = null) {
        val ctx = context.applicationContext
        ensureLoaded(ctx)
        if (syncInFlight) return
        syncInFlight = true
        // A call made while a sync is running returns at once, and its onSynced is never invoked.
        // The flag is cleared in the finally block, so a failed sync does not block later ones.
        Thread {
            try {
                val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // 1) manifest -> языки
                val request = Request.Builder()
                    .url("$HUB_BASE/api/public/translations/ecosystem/manifest")
                    .build()
                // An exception from this call or from parsing the manifest ends the whole sync
                // before any bundle is fetched.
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
                val activeLang = getLanguage(ctx)
                // The linked set keeps "uk" first and drops duplicates, so an active language of
                // "en" is requested once.
                val langsToFetch = linkedSetOf<String>().apply {
                    add("uk"); add(activeLang); add("ru"); add("en"); add("hu")
                }
                for (lang in langsToFetch) {
                    val etagKey = "hub_etag_$lang"
                    val prevEtag = sp.getString(etagKey, null)
                    val requestBuilder = Request.Builder()
                        .url("$HUB_BASE/api/public/translations/ecosystem/bundle/$HUB_APP/$lang?include_common=true")
                    // If-None-Match is sent only when a bundle is already in memory. A 304 is not
                    // isSuccessful, so it returns early and the held bundle stays as it was.
                    if (!prevEtag.isNullOrBlank() && bundles.containsKey(lang)) {
                        requestBuilder.header("If-None-Match", prevEtag)
                    }
                    // Each language has its own try, so one failed request does not skip the rest.
                    try {
                        httpClient.newCall(requestBuilder.build()).execute().use { resp ->
                            if (!resp.isSuccessful) return@use
                            val payload = resp.body?.string().orEmpty()
                            if (payload.isNotBlank()) {
                                val root = JSONObject(payload)
                                val msgs = root.optJSONObject("messages")
                                if (msgs != null) {
                                    val map = bundles.getOrPut(lang) { ConcurrentHashMap() }
                                    val ks = msgs.keys()
                                    while (ks.hasNext()) {
                                        val k = ks.next()
                                        val v = msgs.optString(k)
                                        if (v.isNullOrEmpty()) continue
                                        map[k] = v
                                        // Unlike ingestPayloadJson, only the trimmed text is
                                        // mapped here, with no emoji-stripped alias.
                                        if (lang == "uk" && k.startsWith("companion.")) {
                                            sourceUkToKey[v.trim()] = k
                                        }
                                    }
                                    anyUpdated = true
                                }
                            }
                            resp.header("ETag")?.let { sp.edit().putString(etagKey, it).apply() }
                        }
                    } catch (_: Exception) { /* offline ok */ }
                }

                // The cache is written only when at least one response carried a messages object.
                if (anyUpdated) persistCache(ctx)
                if (onSynced != null) {
                    // Runs on the main thread even when nothing changed, but not after an outer
                    // exception.
                    Handler(Looper.getMainLooper()).post { onSynced() }
                }
            } catch (_: Exception) { /* ignore */ }
            finally {
                syncInFlight = false
            }
        }.start()
    }

}
