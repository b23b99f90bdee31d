package ua.com.bralania.id.companion

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.net.URLEncoder

/**
 * Drives MainActivity the way a user does (typing, clicking) and waits for the results that
 * worker threads post back to the main looper. Each test gets its own e-mail at the stand-in.
 */
class AppDriver {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    fun text(id: Int): String = view<TextView>(id).text.toString()

    fun isShown(id: Int): Boolean = view<View>(id).visibility == View.VISIBLE

    fun type(id: Int, value: String) {
        view<EditText>(id).setText(value)
    }

    fun click(id: Int) {
        assertTrue("view ${activity.resources.getResourceEntryName(id)} is not clickable", view<View>(id).performClick())
        ShadowLooper.idleMainLooper()
    }

    fun select(item: Int) {
        view<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavigation).selectedItemId = item
        ShadowLooper.idleMainLooper()
    }

    fun unlock(pin: String = "2026") {
        type(R.id.etMasterPinInput, pin)
        click(R.id.btnUnlockMaster)
    }

    /** Signs in by e-mail code against the stand-in (J4) and waits for the authorized gateway. */
    fun signIn(email: String) {
        click(R.id.btnAuthorizeAccount)
        type(R.id.etAuthEmailInput, email)
        click(R.id.btnSendOtpCode)
        val code = waitForValue { otpFor(email) }
        type(R.id.etAuthOtpInput, code)
        click(R.id.btnSubmitAuthLogin)
        waitUntil("authorized gateway") { isShown(R.id.cardAuthorizedGateway) }
    }

    fun finish() {
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
    }

    companion object {
        private var counter = 0

        fun uniqueEmail(name: String): String = "$name.${System.nanoTime()}.${counter++}@bralania.example"

        fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

        fun otpFor(email: String): String? =
            Regex("\"code\"\\s*:\\s*\"(\\d{6})\"").find(StandInLauncher.actor("/standin/otp?email=" + encode(email)))?.groupValues?.get(1)

        /** J4's service calls without the screen: the code from the stand-in, then verify. */
        fun signInDirectly(context: android.content.Context, email: String) {
            val done = java.util.concurrent.CompletableFuture<String>()
            SecurityAttestationManager.requestEmailOtp(email) { _, _ ->
                SecurityAttestationManager.verifyAuthAndActivateGateway(context, email, otpFor(email)!!, "EMAIL_OTP") { _, m -> done.complete(m) }
            }
            done.get(20, java.util.concurrent.TimeUnit.SECONDS)
            assertTrue(SecurityAttestationManager.isUserAuthorized(context))
        }

        /** Waits out the hub sync under way: one asked for while it runs is dropped, so this asks until one is taken and done. */
        fun waitForHubSync(context: android.content.Context) {
            val synced = java.util.concurrent.atomic.AtomicBoolean()
            waitUntil("the hub sync") { synced.get() || run { AppLocaleManager.syncFromHubAsync(context) { synced.set(true) }; false } }
        }

        fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                ShadowLooper.idleMainLooper()
                if (condition()) return
                if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
                Thread.sleep(25)
            }
        }

        fun <T> waitForValue(timeoutMs: Long = 20_000, supplier: () -> T?): T {
            var value: T? = null
            waitUntil("a value", timeoutMs) { supplier().also { value = it } != null }
            return value!!
        }
    }
}

fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

fun <T : View> android.app.Dialog.find(id: Int): T = findViewById<T>(id)!!

/** A MainActivity per test, against the stand-in, with the vault's memory from earlier tests cleared. */
abstract class JobsTest {
    lateinit var app: AppDriver

    @org.junit.Before
    fun startApp() {
        StandInLauncher.ensureStarted()
        SecurePasswordVaultService.zeroizeMemoryCache()
        app = AppDriver()
    }

    @org.junit.After
    fun stopApp() = app.finish()
}

fun latestDialog(): android.app.Dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()!!

/** The first text field of a dialog built in code (no id to look it up by). */
fun firstEditText(view: View): EditText? {
    if (view is EditText) return view
    if (view is android.view.ViewGroup) for (i in 0 until view.childCount) firstEditText(view.getChildAt(i))?.let { return it }
    return null
}
