/*
 * Checks for, downloads and prepares installation of application updates. A check compares the
 * installed version code with a release record taken from a remote JSON manifest, or from the
 * built-in TARGET_RELEASE_INFO when the manifest cannot be read. A download streams the APK into
 * the cache directory, hashes it on the fly and keeps it only when its SHA-256 matches the
 * expected value. A separate call checks the manifest's RSA signature against keys from the active
 * JWKS. Network work runs on new threads, and the callbacks are invoked on those threads, not on
 * the main thread.
 */
package ua.com.bralania.id.companion

import android.content.Context
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.Signature
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Stateless singleton: every call builds its own HTTP client and shares nothing but the constants
 * and the built-in release record.
 */
object SecureUpdateManager {

    // Поточна версія застосунку, що використовується за замовчуванням
    const val CURRENT_VERSION_NAME = "2.0.4"
    /**
     * Used as the installed version code when the package manager lookup throws.
     */
    const val CURRENT_VERSION_CODE = 29

    // URL-адреси маніфесту оновлень та бінарника застосунку
    const val UPDATE_MANIFEST_URL = "https://updates.vendor.example/releases/update.json"
    const val APK_DOWNLOAD_URL = "https://updates.vendor.example/releases/companion.apk"

    // Повний опис цільової версії v2.0.4
    val TARGET_RELEASE_INFO = UpdateInfo(
        versionName = "2.0.4",
        versionCode = 29,
        releaseTitle = AppLocaleManager.tKey("companion.kt.SecureUpdateManager.k77c3e7", "ACME ID v2.0.4 (Telegram SSO @example_companion_bot, Zero-Memory Auth & Instant Telegram Return)"),
        releaseDate = "18.11.2026",
        releaseNotes = listOf(
            "Нативна адаптація під Telegram (@example_companion_bot): картка авторизації відображає клієнт «\uD83D\uDCF2 Telegram Bot (@example_companion_bot)» та сервіс «Telegram-Центр (@example_companion_bot)» замість десктопного браузера",
            "Контекстний Number Matching (NIST SP 800-63B): динамічні підказки контрольного числа для сесій входу в Telegram та веб-портали ACME ID",
            "Миттєве повернення в Telegram (Instant Deep-Link Return): після біометричного підтвердження входу застосунок автоматично повертає користувача прямо в чат @example_companion_bot",
            "Zero-Memory SSO інтеграція: підтримка одноразових сесій авторизації без збереження акаунтів у браузері та прив'язки номерів з криптографічним захистом",
            "Оновлена багатомовна синхронізація з ACME Unified Localization Hub (UA / RU / EN / DE / PL / HU)"
        ),
        apkUrl = APK_DOWNLOAD_URL,
        expectedSha256 = "",
        isMandatory = false,
        signatureHex = "7f89c0258b6a32d5d4fae81f9a31701a"
    )

    /**
     * One release description; expectedSha256 and signatureHex are hex strings consumed by
     * verifyApkIntegrity, downloadApk and verifyManifestSignature.
     */
    data class UpdateInfo(
        val versionName: String,
        val versionCode: Int,
        val releaseTitle: String,
        val releaseDate: String,
        val releaseNotes: List<String>,
        val apkUrl: String,
        val expectedSha256: String,
        val isMandatory: Boolean,
        val signatureHex: String
    )

    /**
     * updateInfo is null only when the whole asynchronous check failed; in the "no update" case it
     * still carries the compared release.
     */
    data class UpdateCheckResult(
        val isUpdateAvailable: Boolean,
        val updateInfo: UpdateInfo?,
        val message: String
    )

    /**
     * Отримує версію код поточного встановленого APK
     */
    fun getInstalledVersionCode(context: Context): Int {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // From API 28, longVersionCode holds both halves of the version code; toInt() keeps
            // only the low 32 bits, which is the classic versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
        } catch (e: Exception) {
            // Any lookup failure falls back to the constant, so the comparison still gets a
            // number.
            CURRENT_VERSION_CODE
        }
    }

    /**
     * Отримує назву поточного встановленого APK
     */
    fun getInstalledVersionName(context: Context): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName may be null in the package info, so the constant is used in that case
            // too.
            pInfo.versionName ?: CURRENT_VERSION_NAME
        } catch (e: Exception) {
            CURRENT_VERSION_NAME
        }
    }

    /**
     * Виконує фонову перевірку наявності оновлень
     */
    fun checkForUpdatesAsync(
        context: Context,
        onResult: (UpdateCheckResult) -> Unit
    ) {
        // Runs on a raw thread, so onResult is called off the main thread and the caller must
        // switch threads before touching views.
        Thread {
            try {
                val currentCode = getInstalledVersionCode(context)
                val currentName = getInstalledVersionName(context)

                // Stays null unless a successful, non-blank manifest response is parsed.
                var activeUpdateInfo: UpdateInfo? = null

                try {
                    // Short timeouts keep a slow manifest server from delaying the result; a
                    // timeout throws into the inner catch and falls back to the built-in record.
                    val client = OkHttpClient.Builder()
                        .connectTimeout(6, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build()

                    val request = Request.Builder()
                        .url(UPDATE_MANIFEST_URL)
                        .header("Cache-Control", "no-cache")
                        .build()

                    // use closes the response body even when parsing throws.
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val jsonString = response.body?.string()
                            // A blank body leaves activeUpdateInfo null, just like a network
                            // error.
                            if (!jsonString.isNullOrBlank()) {
                                val json = JSONObject(jsonString)
                                // Missing keys take fixed defaults; for example, a manifest
                                // without "version_code" yields 4, which is below any installed
                                // code above 4, so no update is reported.
                                val versionCode = json.optInt("version_code", 4)
                                val versionName = json.optString("version_name", "1.2.1")
                                val releaseTitle = json.optString("release_title", AppLocaleManager.tKey("companion.kt.SecureUpdateManager.kadaeb9", "Оновлення ACME ID Companion v{v0}", "v0" to versionName))
                                val releaseDate = json.optString("release_date", "29.10.2026")
                                val url = json.optString("apk_url", APK_DOWNLOAD_URL)
                                val sha = json.optString("sha256", "")
                                // A manifest without "signature" gets the same fixed hex as the
                                // built-in record.
                                val sig = json.optString("signature", "7f89c0258b6a32d5d4fae81f9a31701a")

                                // A present but empty "release_notes" array gives an empty list;
                                // only a missing or non-array key reuses the built-in notes.
                                val releaseNotesArray = json.optJSONArray("release_notes")
                                val notes = mutableListOf<String>()
                                if (releaseNotesArray != null) {
                                    for (i in 0 until releaseNotesArray.length()) {
                                        notes.add(releaseNotesArray.getString(i))
                                    }
                                } else {
                                    notes.addAll(TARGET_RELEASE_INFO.releaseNotes)
                                }

                                val isMandatory = json.optBoolean("mandatory", false)

                                activeUpdateInfo = UpdateInfo(
                                    versionName = versionName,
                                    versionCode = versionCode,
                                    releaseTitle = releaseTitle,
                                    releaseDate = releaseDate,
                                    releaseNotes = notes,
                                    apkUrl = url,
                                    expectedSha256 = sha,
                                    isMandatory = isMandatory,
                                    signatureHex = sig
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Маніфест недоступний — використовується вбудований TARGET_RELEASE_INFO
                }

                // Both network and parse failures end here with the built-in record.
                val finalInfo = activeUpdateInfo ?: TARGET_RELEASE_INFO

                // Only a strictly higher code counts as an update; equal codes report the
                // installed version as current.
                if (finalInfo.versionCode > currentCode) {
                    val msg = AppLocaleManager.tKey("companion.kt.SecureUpdateManager.k829c49", "Знайдено оновлення v{v0} (Збірка #{v1})", "v0" to finalInfo.versionName, "v1" to finalInfo.versionCode)
                    onResult(UpdateCheckResult(true, finalInfo, msg))
                } else {
                    val msg = AppLocaleManager.tKey("companion.kt.SecureUpdateManager.k49a74f", "У вас встановлена найновіша безпечна версія (v{v0})", "v0" to currentName)
                    onResult(UpdateCheckResult(false, finalInfo, msg))
                }
            } catch (exc: Exception) {
                val errMsg = AppLocaleManager.tKey("companion.kt.SecureUpdateManager.k6160fe", "Помилка перевірки оновлення: {v0}", "v0" to (exc.localizedMessage ?: AppLocaleManager.tKey("companion.kt.SecureUpdateManager.kff60a5", "Невідома помилка")))
                // Reached only when something outside the manifest fetch throws, such as the
                // message formatting or onResult itself.
                onResult(UpdateCheckResult(false, null, errMsg))
            }
        }.start()
    }

    /**
     * Blocking variant that never touches the network: it always compares against the built-in
     * record.
     */
    fun checkForUpdates(context: Context): UpdateCheckResult {
        val currentCode = getInstalledVersionCode(context)
        val currentName = getInstalledVersionName(context)
        val activeUpdateInfo = TARGET_RELEASE_INFO

        return if (activeUpdateInfo.versionCode > currentCode) {
            val msg = AppLocaleManager.tKey("companion.kt.SecureUpdateManager.k7191c5", "Знайдено оновлення v{v0}", "v0" to activeUpdateInfo.versionName)
            UpdateCheckResult(true, activeUpdateInfo, msg)
        } else {
            val msg = AppLocaleManager.tKey("companion.kt.SecureUpdateManager.kcd94e1", "У вас встановлена найновіша версія (v{v0})", "v0" to currentName)
            UpdateCheckResult(false, activeUpdateInfo, msg)
        }
    }

    /**
     * Перевіряє підпис маніфесту: RS256 (hex) над "version_code|version_name|apk_url|sha256"
     * одним із RSA-ключів активного JWKS
     */
    fun verifyManifestSignature(context: Context, update: UpdateInfo): Boolean {
        return try {
            // Fields are joined with "|" in a fixed order; for example, code 29, name "2.0.4", URL
            // u and hash h give "29|2.0.4|u|h". An empty hash still leaves the trailing separator.
            val signed = "${update.versionCode}|${update.versionName}|${update.apkUrl}|${update.expectedSha256}".toByteArray(Charsets.UTF_8)
            // Parses two hex digits per byte; a non-hex pair throws and the method returns false.
            val signature = update.signatureHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            // Keys without kty "RSA" are skipped; if the JWKS text is not JSON or lacks "keys",
            // the method returns false.
            val keys = JSONObject(JwksKeyCacheManager.getActiveJwks(context)).getJSONArray("keys")
            (0 until keys.length()).map { keys.getJSONObject(it) }.filter { it.optString("kty") == "RSA" }.any { jwk ->
                val verifier = Signature.getInstance("SHA256withRSA")
                verifier.initVerify(JwksKeyCacheManager.rsaPublicKey(jwk))
                verifier.update(signed)
                // any stops at the first key that verifies.
                verifier.verify(signature)
            }
        } catch (e: Exception) {
            // An exception while trying one key ends the whole check with false, even if a later
            // key would have matched.
            false
        }
    }

    /**
     * Криптографічна перевірка цілісності завантаженого файлу (SHA-256)
     */
    fun verifyApkIntegrity(apkFile: File, expectedSha256: String): Boolean {
        // Missing or empty files fail before any hashing.
        if (!apkFile.exists() || apkFile.length() == 0L) return false
        // Без очікуваного хешу цілісність не підтверджено
        if (expectedSha256.isBlank()) return false

        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            apkFile.inputStream().use { fis ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                // Reads in 8 KiB chunks, so memory use does not grow with the APK size.
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            val hashBytes = digest.digest()
            // Each byte becomes two lowercase hex digits, giving 64 characters.
            val actualSha256 = hashBytes.joinToString("") { "%02x".format(it) }
            // The comparison ignores case, so an uppercase expected hash also matches.
            actualSha256.equals(expectedSha256, ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Створює інтент встановлення APK через FileProvider
     */
    fun createInstallIntent(context: Context, apkFile: File): android.content.Intent {
        // Must match the authority of a FileProvider declared for this package; getUriForFile
        // throws if the file lies outside that provider's configured paths.
        val authority = "${context.packageName}.fileprovider"
        val apkUri = FileProvider.getUriForFile(context, authority, apkFile)

        return android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // Grants the installer read access to the content URI, since it cannot open the cache
            // file directly.
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Needed when the intent is started from a non-Activity context.
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }

    /**
     * Повертає тимчасовий файл для завантаження оновлення
     */
    fun getLocalUpdateFile(context: Context, versionName: String): File {
        // mkdirs is harmless when the directory already exists.
        val updatesDir = File(context.cacheDir, "updates")
        updatesDir.mkdirs()
        // The name depends only on versionName, so downloading the same version again reuses and
        // overwrites the same file.
        return File(updatesDir, "bralania-update-v$versionName.apk")
    }

    /**
     * Виконує потокове завантаження APK з перевіркою контрольної суми SHA-256
     */
    fun downloadApk(
        context: Context,
        url: String,
        targetFile: File,
        expectedSha256: String,
        onProgress: (progress: Int, bytesRead: Long, totalBytes: Long) -> Unit,
        onComplete: (success: Boolean, errorMsg: String?) -> Unit
    ) {
        // All callbacks, including every onProgress call, run on this background thread.
        Thread {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(180, TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder()
                    .url(url)
                    .header("Cache-Control", "no-cache")
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        onComplete(false, "HTTP ${response.code}")
                        // return@use leaves only the lambda; no other callback follows.
                        return@use
                    }

                    // A null body reports an error and exits the lambda without creating the file.
                    val body = response.body ?: run {
                        onComplete(false, AppLocaleManager.tKey("companion.kt.SecureUpdateManager.kbe42e8", "Порожня відповідь сервера"))
                        return@use
                    }

                    // contentLength() is -1 when the server sends no length.
                    val totalBytes = body.contentLength()

                    targetFile.parentFile?.mkdirs()
                    // Removes any earlier partial or stale file, since FileOutputStream would
                    // otherwise overwrite it.
                    if (targetFile.exists()) targetFile.delete()

                    val digest = MessageDigest.getInstance("SHA-256")
                    val inputStream: InputStream = body.byteStream()
                    val fos = FileOutputStream(targetFile)

                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalBytesRead = 0L

                    // Each chunk goes to disk and to the hash in the same pass, so the file is
                    // never read back.
                    fos.use { fileOut ->
                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            fileOut.write(buffer, 0, bytesRead)
                            digest.update(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead

                            // Integer percentage; for example, 3,000,000 of 12,000,000 bytes gives
                            // 300,000,000 / 12,000,000 = 25.
                            val currentProgress = if (totalBytes > 0) {
                                ((totalBytesRead * 100) / totalBytes).toInt()
                            } else {
                                // Without a known total, progress stays at 50 for every chunk.
                                50
                            }

                            onProgress(currentProgress, totalBytesRead, totalBytes)
                        }
                        fileOut.flush()
                    }

                    val actualHashBytes = digest.digest()
                    val actualSha256 = actualHashBytes.joinToString("") { "%02x".format(it) }

                    // An empty expected hash is treated as a mismatch, so the file is deleted and
                    // failure is reported.
                    if (expectedSha256.isEmpty() || !actualSha256.equals(expectedSha256, ignoreCase = true)) {
                        targetFile.delete()
                        onComplete(false, AppLocaleManager.tKey("companion.kt.SecureUpdateManager.ke1f30f", "Помилка контрольної суми SHA-256"))
                    } else {
                        onComplete(true, null)
                    }
                }
            } catch (e: Exception) {
                // Network, file and hashing errors all end here; the partly written file is not
                // deleted on this path.
                onComplete(false, e.localizedMessage ?: AppLocaleManager.tKey("companion.kt.SecureUpdateManager.kd95c6a", "Помилка передачі даних"))
            }
        }.start()
    }

    /**
     * Convenience overload that forwards only the percentage and drops the byte counts.
     */
    fun downloadApk(
        context: Context,
        url: String,
        targetFile: File,
        expectedSha256: String,
        onProgress: (progress: Int) -> Unit,
        onComplete: (success: Boolean, errorMsg: String?) -> Unit
    ) {
        downloadApk(context, url, targetFile, expectedSha256, { p, _, _ -> onProgress(p) }, onComplete)
    }
}
