package ua.com.bralania.id.companion

import java.util.concurrent.TimeUnit

import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

/**
 * Klient HTTP z przypiętymi certyfikatami bramek i preferencją TLS 1.3.
 */
object SecureNetworkClient {

    /**
     * Pins match these exact host names only. A host added here also needs its own pins and a
     * check in isHostPinned.
     */
    private const val TRUST_GATEWAY_HOST = "trust.kelvora.example"
    private const val API_GATEWAY_HOST = "api.kelvora.example"

    // Przypięte odciski kluczy publicznych (SHA-256 SPKI) bramek
    // Format: Pin = shaType/base64EncodedHash
    private val certificatePinner = CertificatePinner.Builder()
        .add(TRUST_GATEWAY_HOST, "sha256/4a6cvxR3JvhWGJRhMrAudLiMmcv93FDGqvMb45+/9qI=")
        .add(TRUST_GATEWAY_HOST, "sha256/kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFepsw8=")
        .add(TRUST_GATEWAY_HOST, "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=")
        .add(API_GATEWAY_HOST, "sha256/4a6cvxR3JvhWGJRhMrAudLiMmcv93FDGqvMb45+/9qI=")
        .add(API_GATEWAY_HOST, "sha256/kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFepsw8=")
        .build()

    // Ograniczona lista szyfrów, tylko TLS 1.3
    private val tls13ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.RESTRICTED_TLS)
        .tlsVersions(TlsVersion.TLS_1_3)
        .build()

    /**
     * Built once on first access. The synchronized lazy means all callers share one client and one
     * connection pool.
     */
    val client: OkHttpClient by lazy {
        // The TLS 1.3 spec is tried first. MODERN_TLS follows as a fallback, which OkHttp tries
        // only with connection retry on; a pin mismatch still fails the call with no retry.
        OkHttpClient.Builder()
            .certificatePinner(certificatePinner)
            .connectionSpecs(listOf(tls13ConnectionSpec, ConnectionSpec.MODERN_TLS))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true) // Ponowienie połączenia umożliwia przejście na MODERN_TLS
            .addInterceptor { chain ->
                val original = chain.request()
                // header() replaces any same-named header the caller already set instead of adding
                // a second one.
                val requestWithHeaders = original.newBuilder()
                    .header("X-BRALANIA-Client-Version", "2.0.4")
                    .header("X-BRALANIA-Security-Level", "FIPS-140-3")
                    .build()
                chain.proceed(requestWithHeaders)
            }
            .build()
    }

    /**
     * Sprawdza, czy dla danego hosta są przypięte certyfikaty.
     */
    fun isHostPinned(host: String): Boolean {
        // Comparison ignores case but needs an exact match, so "x.api.kelvora.example" returns
        // false.
        return host.equals(TRUST_GATEWAY_HOST, ignoreCase = true) || 
               host.equals(API_GATEWAY_HOST, ignoreCase = true)
    }
}
