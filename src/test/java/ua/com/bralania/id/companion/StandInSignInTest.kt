/*
 * Runs the email-code sign-in end to end against the backend that StandInLauncher starts before
 * each test. sendCode and verify turn the callback APIs into futures and block up to 20 seconds,
 * so a callback that never fires fails with a timeout. The code a test submits comes from
 * AppDriver.otpFor for a fresh unique address, so tests never share codes or accounts. The refused
 * case checks that the error text reaches the caller unchanged.
 */
package ua.com.bralania.id.companion

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** J4's service calls reach the stand-in through the routed hosts and its certificate. */
@RunWith(RobolectricTestRunner::class)
class StandInSignInTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun start() = StandInLauncher.ensureStarted()

    private fun sendCode(email: String): Pair<Boolean, String> {
        val sent = CompletableFuture<Pair<Boolean, String>>()
        SecurityAttestationManager.requestEmailOtp(email) { ok, message -> sent.complete(ok to message) }
        return sent.get(20, TimeUnit.SECONDS)
    }

    private fun verify(email: String, code: String): Pair<Boolean, String> {
        val verified = CompletableFuture<Pair<Boolean, String>>()
        SecurityAttestationManager.verifyAuthAndActivateGateway(context, email, code, "EMAIL_OTP") { ok, message ->
            verified.complete(ok to message)
        }
        return verified.get(20, TimeUnit.SECONDS)
    }

    @Test
    fun emailCodeSignInAuthorizesTheProfile() {
        val email = AppDriver.uniqueEmail("standin")
        assertTrue(sendCode(email).first)
        val (ok, message) = verify(email, AppDriver.otpFor(email)!!)
        assertTrue(message, ok)
        val profile = SecurityAttestationManager.getUserProfile(context)
        assertTrue(profile.isAuthorized)
        assertEquals(email, profile.email)
    }

    @Test
    fun unknownCodeAndBadAddressAreRefusedWithTheStandInsDetail() {
        val email = AppDriver.uniqueEmail("refused")
        assertTrue(sendCode(email).first)
        val code = AppDriver.otpFor(email)!!
        // Any code other than the issued one must be refused; swapping to 654321 when the issued
        // code is 123456 keeps the two different.
        val (ok, message) = verify(email, if (code == "123456") "654321" else "123456")
        assertFalse(ok)
        assertEquals("Wrong code for $email", message)
        assertFalse(SecurityAttestationManager.isUserAuthorized(context))

        // An address without "@" fails at the send step, and the returned detail names the
        // address.
        val (sent, detail) = sendCode("no-at-sign")
        assertFalse(sent)
        assertTrue(detail, detail.contains("no-at-sign"))
    }
}
