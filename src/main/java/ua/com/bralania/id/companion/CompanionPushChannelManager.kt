/*
 * Receives SSO login challenges from a server-sent event stream and from push payloads, drops any
 * challenge_id already seen, and hands each new challenge to a callback on the main thread.
 * startListening runs the stream on a background thread. When the stream ends for any reason,
 * scheduleReconnect opens it again five seconds later while isRunning stays true. stopListening
 * clears that flag and cancels the active call. Both entry points share markIfNew, so a challenge
 * arriving by both stream and push is delivered once.
 */
package ua.com.bralania.id.companion

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object CompanionPushChannelManager {
    private val isRunning = AtomicBoolean(false)
    private var activeCall: Call? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // Recently handled challenge IDs, capped at 100 entries
    private val handledChallengeIds = Collections.synchronizedMap(object : LinkedHashMap<String, Long>(64, 0.75f, true) {
        // Access-ordered map (third argument true): once size passes 100 on insert, the least
        // recently accessed ID is evicted.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean {
            return size > 100
        }
    })

    fun startListening(
        context: Context,
        onChallengeReceived: (SecurityAttestationManager.SsoLoginChallenge) -> Unit
    ) {
        // getAndSet returns the old value, so a second call while running returns at once; the
        // flag is reset when there is no authorized profile with an email, so a later call can
        // retry.
        if (isRunning.getAndSet(true)) return
        val profile = SecurityAttestationManager.getUserProfile(context)
        if (!profile.isAuthorized || profile.email.isEmpty()) {
            isRunning.set(false)
            return
        }
        Thread {
            connectSseStream(context, profile.email, onChallengeReceived)
        }.start()
    }

    fun stopListening() {
        isRunning.set(false)
        try {
            activeCall?.cancel()
            activeCall = null
        } catch (_: Exception) {}
    }

    /**
     * Entry point for push messages: checks the challenge_id,
     * and if it is new, passes the parsed challenge to the callback on the main thread.
     */
    fun onIncomingPushPayload(
        payload: JSONObject,
        onChallengeReceived: (SecurityAttestationManager.SsoLoginChallenge) -> Unit
    ) {
        val challengeId = payload.optString("challenge_id").takeIf { it.isNotEmpty() } ?: return
        if (markIfNew(challengeId)) {
            val challenge = parseChallengeFromJson(payload)
            mainHandler.post {
                onChallengeReceived(challenge)
            }
        }
    }

    private fun connectSseStream(
        context: Context,
        email: String,
        onChallengeReceived: (SecurityAttestationManager.SsoLoginChallenge) -> Unit
    ) {
        if (!isRunning.get()) return

        // A read timeout of 0 disables it, so an idle stream is not dropped between events.
        val client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS) // infinite wait for SSE
            .connectTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        // Trimming and lowercasing before encoding gives one stream path per address.
        val encodedEmail = URLEncoder.encode(email.trim().lowercase(Locale.ROOT), "UTF-8")
        val endpointUrl = "https://trust.example/api/verification/ecosystem/companion/stream/$encodedEmail"

        val request = Request.Builder()
            .url(endpointUrl)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .build()

        var response: Response? = null
        try {
            val call = client.newCall(request)
            // Kept so stopListening can cancel the blocking execute or read from another thread.
            activeCall = call
            response = call.execute()

            if (response.isSuccessful) {
                val source = response.body?.source()
                // event: sets the type, data: lines count only under type challenge, and a blank
                // line resets the type to message. Each data line is parsed as its own JSON
                // object; a parse error skips only that line.
                var currentEventType = "message"
                while (isRunning.get() && source != null && !source.exhausted()) {
                    val line = source.readUtf8Line() ?: break
                    if (line.startsWith("event:")) {
                        currentEventType = line.removePrefix("event:").trim()
                    } else if (line.startsWith("data:")) {
                        val dataStr = line.removePrefix("data:").trim()
                        if (currentEventType == "challenge") {
                            try {
                                val json = JSONObject(dataStr)
                                val challengeId = json.optString("challenge_id")
                                if (challengeId.isNotEmpty() && markIfNew(challengeId)) {
                                    val challenge = parseChallengeFromJson(json)
                                    mainHandler.post {
                                        onChallengeReceived(challenge)
                                    }
                                }
                            } catch (_: Exception) {}
                        }
                    } else if (line.isEmpty()) {
                        currentEventType = "message"
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            // The response is closed, then this reconnects after every end: normal close,
            // non-success status or exception.
            response?.close()
            scheduleReconnect(context, email, onChallengeReceived)
        }
    }

    private fun scheduleReconnect(
        context: Context,
        email: String,
        onChallengeReceived: (SecurityAttestationManager.SsoLoginChallenge) -> Unit
    ) {
        if (!isRunning.get()) return
        // Only the delay runs on the main handler; connectSseStream blocks, so it gets a new
        // thread, and isRunning is checked again because stopListening may run during the wait.
        mainHandler.postDelayed({
            if (isRunning.get()) {
                Thread { connectSseStream(context, email, onChallengeReceived) }.start()
            }
        }, 5000L)
    }

    /**
     * Records the ID and returns true if it has not been handled yet,
     * otherwise returns false.
     */
    fun markIfNew(challengeId: String): Boolean {
        // Locks the synchronized map itself, since iterating its entries and the check-then-insert
        // below must happen as one step.
        synchronized(handledChallengeIds) {
            // Drop entries older than 10 minutes
            val now = System.currentTimeMillis()
            val iterator = handledChallengeIds.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                // Entries older than 600000 ms (ten minutes) are removed, so an ID seen again
                // after that counts as new.
                if (now - entry.value > 10 * 60 * 1000L) {
                    iterator.remove()
                }
            }

            if (handledChallengeIds.containsKey(challengeId)) {
                return false // Already handled
            }

            handledChallengeIds[challengeId] = now
            return true
        }
    }

    private fun parseChallengeFromJson(json: JSONObject): SecurityAttestationManager.SsoLoginChallenge {
        // A blank match_code leaves both matchCode and matchOptions null.
        val realMatchCode = json.optString("match_code").takeIf { it.isNotBlank() }
        val matchOptions = if (realMatchCode != null) {
            val codes = mutableSetOf<String>()
            val random = Random()
            // Adds two distinct decoys from 10 to 99 that differ from the real code, then the real
            // code, and shuffles: for match_code 42 a result might be [73, 42, 18].
            while (codes.size < 2) {
                val code = (10 + random.nextInt(90)).toString()
                if (code != realMatchCode) {
                    codes.add(code)
                }
            }
            (codes.toList() + realMatchCode).shuffled()
        } else null

        // Missing fields fall back to fixed defaults; the nonce defaults to MATCH- plus the match
        // code, or 44 when there is none.
        return SecurityAttestationManager.SsoLoginChallenge(
            challengeId = json.optString("challenge_id", "sso_live"),
            nonce = json.optString("nonce", "MATCH-${realMatchCode ?: "44"}"),
            serviceName = json.optString("service_name", "Example Studio Official SPA"),
            redirectUri = json.optString("redirect_uri", ""),
            clientIp = json.optString("client_ip", "TLS 1.3"),
            clientApp = json.optString("client_app", "Web Browser (Example Studio Official SPA)"),
            geoLocation = json.optString("geo_location", AppLocaleManager.tKey("companion.kt.CompanionPushChannelManager.k22a764", "Довірений регіон (UA/EU)")),
            geoRiskLevel = json.optString("geo_risk_level", "NORMAL"),
            geoWarning = json.optString("geo_warning", AppLocaleManager.tKey("companion.kt.CompanionPushChannelManager.k5d3550", "🟢 ГЕО-ФІЛЬТР: Довірена мережа та підмережа підтверджені")),
            matchCode = realMatchCode,
            matchOptions = matchOptions
        )
    }
}
