package ua.com.bralania.id.companion

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** J1: the start. Also the README's start command: it writes PNGs of the screens to target/screenshots. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartTest {

    @Test
    fun startsLockedThenBottomNavigationSwitchesSectionsAndThemeFlips() {
        StandInLauncher.ensureStarted()
        val app = AppDriver()
        assertTrue(app.isShown(R.id.layoutMasterLockScreen))
        screenshot(app.activity, "1-lock-screen.png")
        app.unlock()
        assertFalse(app.isShown(R.id.layoutMasterLockScreen))

        val sections = mapOf(
            R.id.nav_gateway to R.id.viewGateway, R.id.nav_vault to R.id.viewVault,
            R.id.nav_totp to R.id.viewTotp, R.id.nav_security to R.id.viewSecurity
        )
        for ((item, section) in sections) {
            app.view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = item
            ShadowLooper.idleMainLooper()
            for (other in sections.values) assertEquals(other == section, app.isShown(other))
            screenshot(app.activity, "2-${app.activity.resources.getResourceEntryName(item)}.png")
        }

        val before = AppCompatDelegate.getDefaultNightMode()
        app.click(R.id.btnThemeToggle)
        assertTrue(AppCompatDelegate.getDefaultNightMode() != before)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        app.finish()
    }

    private fun screenshot(activity: MainActivity, name: String) {
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        File(dir, name).outputStream().use { assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
    }
}
