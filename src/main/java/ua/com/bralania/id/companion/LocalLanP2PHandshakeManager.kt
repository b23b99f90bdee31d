/*
 * Runs a small HTTP-style server on the local network so a workstation can ask this phone for a
 * login challenge and then poll whether the user approved it. start() opens a ServerSocket on a
 * background thread, advertises its port over DNS-SD through NsdManager, and accepts connections
 * in a loop, giving each private-subnet client its own thread. A challenge request stores one
 * shared activeLocalChallenge and posts it to the main thread. approveActiveLocalChallenge() marks
 * that challenge approved, signs it and records an audit event, after which the status endpoint
 * reports APPROVED to the same client address. stop() closes the socket, unregisters the service
 * and clears the challenge.
 */
package ua.com.bralania.id.companion

import android.content.Context
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object LocalLanP2PHandshakeManager {
    /**
     * DNS-SD service type under which the listening port is advertised to workstations on the LAN.
     */
    private const val SERVICE_TYPE = "_bralania-trust._tcp."
    /**
     * Preferred port. If binding it throws, start() falls back to port 0, which lets the system
     * pick a free port, and that port is the one advertised.
     */
    private const val DEFAULT_LOCAL_PORT = 8443
    // How long a pending challenge is kept from another workstation's request
    private const val PENDING_CHALLENGE_MS = 60_000L

    /**
     * Set by the server thread and read and closed by stop() from any thread, so it is volatile.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null
    /**
     * getAndSet(true) in start() lets only the first caller through until stop() resets it to
     * false.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * Delivers incoming challenges to the callback on the main thread, because sockets are served
     * on worker threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val secureRandom = SecureRandom()

    /**
     * One pending login request. isApproved is a var so approval flips it in place, and status
     * polls read that same object.
     */
    data class LocalP2PChallenge(
        val challengeId: String,
        val nonce: String,
        val clientIp: String,
        val timestamp: Long,
        var isApproved: Boolean = false
    )

    /**
     * At most one challenge exists at a time. A new challenge request overwrites it unless the 409
     * rule in handleClientSocket applies.
     */
    @Volatile
    private var activeLocalChallenge: LocalP2PChallenge? = null

    /**
     * Kept together with the listener so stop() can unregister exactly the listener that was
     * passed to registerService.
     */
    private var nsdManager: NsdManager? = null
    private var registrationListener: NsdManager.RegistrationListener? = null

    /**
     * Returns at once. Binding, service registration and the blocking accept loop all run on a new
     * thread. Any exception there calls stop(), which also resets isRunning so start() can run
     * again.
     */
    fun start(context: Context, onIncomingLocalAuthRequest: (LocalP2PChallenge) -> Unit) {
        if (isRunning.getAndSet(true)) return

        Thread {
            try {
                val ss = try {
                    ServerSocket(DEFAULT_LOCAL_PORT)
                } catch (e: Exception) {
                    ServerSocket(0)
                }
                serverSocket = ss
                // A stop() that came before the socket was set has not closed it
                if (!isRunning.get()) { ss.close(); return@Thread }
                registerNsdService(context, ss.localPort)
                listenForLocalRequests(context, ss, onIncomingLocalAuthRequest)
            } catch (e: Exception) {
                stop()
            }
        }.start()
    }

    /**
     * Each cleanup step swallows its own exception, so a failing close does not skip unregistering
     * or clearing the challenge. Closing the socket makes a blocked accept() throw, which ends the
     * listen loop.
     */
    fun stop() {
        isRunning.set(false)
        try {
            serverSocket?.close()
            serverSocket = null
        } catch (e: Exception) {}

        try {
            registrationListener?.let {
                nsdManager?.unregisterService(it)
            }
            registrationListener = null
        } catch (e: Exception) {}

        activeLocalChallenge = null
    }

    /**
     * Does nothing when no challenge is pending. The signed bytes are challengeId, nonce and
     * hardware fingerprint joined by colons, for example p2p_chal_1a2b3c4d:LOCAL-<32 hex
     * chars>:<hwId>. The callback receives the signature hash, which is also stored as the audit
     * receipt.
     */
    fun approveActiveLocalChallenge(context: Context, onSignedResult: (String) -> Unit) {
        val challenge = activeLocalChallenge ?: return
        // Set before signing, so a status poll can already report APPROVED while the signature is
        // still being produced.
        challenge.isApproved = true

        val profile = SecurityAttestationManager.getUserProfile(context)
        val hwId = SecurityAttestationManager.getHardwareFingerprint()
        
        val signature = DocumentSignerService.signDocument(
            documentId = "P2P-LAN-AUTH-${challenge.challengeId}",
            documentBytes = (challenge.challengeId + ":" + challenge.nonce + ":" + hwId).toByteArray(Charsets.UTF_8),
            fullName = profile.fullName,
            email = profile.email
        )

        DataAccessAuditLog.recordAccessEvent(
            accessorName = "LOCAL_LAN_P2P_HANDSHAKE",
            purpose = AppLocaleManager.tKey("companion.kt.LocalLanP2PHandshakeManager.kc7087c", "Авторизація робочої станції по локальній мережі (Zero-Cloud P2P)"),
            fieldsShared = "ECDSA P-256 Signature (${challenge.clientIp})",
            receiptHash = signature.signatureHash,
            context = context
        )

        onSignedResult(signature.signatureHash)
    }

    /**
     * Failures are swallowed, so the server keeps accepting connections even if the service is
     * never advertised. The service name carries the first six characters of the fingerprint,
     * while the hw_id attribute carries the full value.
     */
    private fun registerNsdService(context: Context, port: Int) {
        try {
            nsdManager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
            val hwId = SecurityAttestationManager.getHardwareFingerprint()
            
            val serviceInfo = NsdServiceInfo().apply {
                serviceName = "BRALANIA-ID-${hwId.take(6)}"
                serviceType = SERVICE_TYPE
                this.port = port
                setAttribute("hw_id", hwId)
                setAttribute("version", "1.0")
                setAttribute("protocol", "LOCAL_TLS_P2P")
            }

            // The callbacks are empty, so registration success or failure is not tracked.
            val listener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) {}
                override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
                override fun onServiceUnregistered(info: NsdServiceInfo) {}
                override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
            }
            registrationListener = listener

            nsdManager?.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {}
    }

    /**
     * Runs on the start() thread and blocks in accept(). Exceptions while the socket is open are
     * ignored and the loop tries again. Once stop() closes the socket, accept() throws and the
     * loop exits.
     */
    private fun listenForLocalRequests(context: Context, server: ServerSocket, onIncomingLocalAuthRequest: (LocalP2PChallenge) -> Unit) {
        while (isRunning.get() && !server.isClosed) {
            try {
                val client = server.accept()
                val clientAddress = client.inetAddress

                // Strict security gate: Only allow connections from local LAN subnets
                if (!isLocalPrivateSubnet(clientAddress)) {
                    client.close()
                    continue
                }

                // Returns immediately, because the connection is served on its own thread and a
                // slow client does not hold up accept().
                handleClientSocket(client, onIncomingLocalAuthRequest)
            } catch (e: Exception) {
                if (server.isClosed) break
            }
        }
    }

    /**
     * Reads only the request line and the headers. Any body is ignored, so only the path decides
     * the response, not the HTTP method. For example, "GET /bralania/p2p/status?challenge_id=x
     * HTTP/1.1" gives the path "/bralania/p2p/status?challenge_id=x".
     */
    private fun handleClientSocket(socket: Socket, onIncomingLocalAuthRequest: (LocalP2PChallenge) -> Unit) {
        Thread {
            try {
                // A read that waits longer than this throws. The catch swallows the exception and
                // finally closes the socket.
                socket.soTimeout = 8000 // 8 sec deadline
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
                val writer = OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)

                val requestLine = reader.readLine() ?: return@Thread
                val parts = requestLine.split(" ")
                // A request line without a space yields "/", which falls through to the 404
                // branch.
                val path = parts.getOrNull(1) ?: "/"

                // Consume remaining headers
                while (true) {
                    val line = reader.readLine()
                    if (line.isNullOrEmpty()) break
                }

                val remoteAddr = socket.inetAddress?.hostAddress ?: "127.0.0.1"

                if (path.startsWith("/bralania/p2p/challenge")) {
                    // A pending challenge of another workstation is not replaced
                    val pending = activeLocalChallenge
                    // Answers 409 only when a different address holds an unapproved challenge
                    // younger than 60 s. A challenge from the same address, an approved one or an
                    // expired one is replaced.
                    if (pending != null && !pending.isApproved && pending.clientIp != remoteAddr &&
                        System.currentTimeMillis() - pending.timestamp < PENDING_CHALLENGE_MS) {
                        sendHttpResponse(writer, 409, JSONObject().put("error", AppLocaleManager.tKey("companion.kt.LocalLanP2PHandshakeManager.kffb4ba", "Інша робоча станція вже очікує підтвердження")).toString())
                        return@Thread
                    }
                    // The id keeps 8 hex characters of a random UUID, and the nonce adds 32 hex
                    // characters from SecureRandom.
                    val challengeId = "p2p_chal_${UUID.randomUUID().toString().take(8)}"
                    val nonce = "LOCAL-${generateNonceHex()}"
                    
                    val newChallenge = LocalP2PChallenge(
                        challengeId = challengeId,
                        nonce = nonce,
                        clientIp = remoteAddr,
                        timestamp = System.currentTimeMillis()
                    )
                    activeLocalChallenge = newChallenge

                    val responseJson = JSONObject().apply {
                        put("status", "PENDING_BIOMETRIC_APPROVAL")
                        put("challenge_id", challengeId)
                        put("nonce", nonce)
                        put("device_model", android.os.Build.MODEL)
                        put("protocol", "BRALANIA-LOCAL-P2P-v1")
                    }.toString()

                    // The callback runs later on the main thread, and this worker thread sends the
                    // response without waiting for it.
                    mainHandler.post {
                        onIncomingLocalAuthRequest(newChallenge)
                    }
                    
                    sendHttpResponse(writer, 200, responseJson)

                } else if (path.startsWith("/bralania/p2p/status")) {
                    // Only the workstation that asked, naming its challenge_id, learns its status
                    val requestedId = Uri.parse(path).getQueryParameter("challenge_id")
                    // A mismatched id or address counts as no challenge and yields PENDING with an
                    // empty challenge_id.
                    val active = activeLocalChallenge?.takeIf { it.challengeId == requestedId && it.clientIp == remoteAddr }
                    val statusJson = if (active != null && active.isApproved) {
                        JSONObject().apply {
                            put("status", "APPROVED")
                            put("challenge_id", active.challengeId)
                            put("message", AppLocaleManager.tKey("companion.kt.LocalLanP2PHandshakeManager.kf6aaa4", "Локальний P2P вхід підтверджено біометрією"))
                        }.toString()
                    } else {
                        JSONObject().apply {
                            put("status", "PENDING")
                            put("challenge_id", active?.challengeId ?: "")
                        }.toString()
                    }
                    sendHttpResponse(writer, 200, statusJson)

                } else {
                    sendHttpResponse(writer, 404, """{"error": "Endpoint not found"}""")
                }

            } catch (e: Exception) {
            } finally {
                try { socket.close() } catch (e: Exception) {}
            }
        }.start()
    }

    /**
     * Content-Length counts UTF-8 bytes rather than characters, because the body may hold
     * non-ASCII text. Codes other than 200, 404 and 409 are labelled "Internal Error".
     * "Connection: close" matches the caller closing the socket after one response.
     */
    private fun sendHttpResponse(writer: OutputStreamWriter, code: Int, body: String) {
        val statusText = when (code) {
            200 -> "OK"
            404 -> "Not Found"
            409 -> "Conflict"
            else -> "Internal Error"
        }
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        
        writer.write("HTTP/1.1 $code $statusText\r\n")
        writer.write("Content-Type: application/json; charset=utf-8\r\n")
        writer.write("Content-Length: ${bytes.size}\r\n")
        writer.write("Connection: close\r\n")
        writer.write("Access-Control-Allow-Origin: *\r\n")
        writer.write("\r\n")
        writer.write(body)
        writer.flush()
    }

    /**
     * 16 random bytes, each formatted as two lowercase hex digits, give a 32-character string.
     */
    private fun generateNonceHex(): String {
        val bytes = ByteArray(16)
        secureRandom.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Accepts site-local (10/8, 172.16/12, 192.168/16), loopback and link-local addresses as
     * InetAddress defines them. Any other address is closed at once by the caller.
     */
    private fun isLocalPrivateSubnet(address: InetAddress): Boolean {
        return address.isSiteLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress
    }
}
