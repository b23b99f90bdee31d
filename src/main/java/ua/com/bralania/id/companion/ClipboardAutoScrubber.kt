/*
 * Puts sensitive text on the clipboard and later overwrites it with an empty clip, using one
 * main-looper Handler and one shared pendingScrubRunnable slot. Each path that schedules a wipe
 * first removes the runnable already posted, so at most one timed wipe is pending and the newest
 * call decides when it fires. scrubNow and cancelPendingScrub clear that slot.
 */
package ua.com.bralania.id.companion

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.widget.Toast

object ClipboardAutoScrubber {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The one wipe currently posted to handler, kept so it can be removed before another replaces
     * it.
     */
    private var pendingScrubRunnable: Runnable? = null

    /**
     * Copies text to the clipboard and schedules its automatic clearing after 30 seconds.
     */
    fun copySensitiveWithAutoWipe(context: Context, label: String, sensitiveText: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, sensitiveText)
        
        // On Android 13+, mark the clip as sensitive
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The extras on the description carry the sensitive flag; below Android 13 the clip is
            // plain.
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, AppLocaleManager.tKey("companion.kt.ClipboardAutoScrubber.k05d2fd", "{v0} скопійовано. Буфер обміну буде автоматично очищено через 30с (ZDR)", "v0" to label), Toast.LENGTH_SHORT).show()
        
        // Replace any pending wipe and clear the clipboard after 30 seconds
        pendingScrubRunnable?.let { handler.removeCallbacks(it) }
        pendingScrubRunnable = Runnable {
            try {
                // Wiping replaces the primary clip with an empty one labelled scrubbed; exceptions
                // are swallowed so a failed wipe does not escape onto the main thread.
                val emptyClip = ClipData.newPlainText("scrubbed", "")
                clipboard.setPrimaryClip(emptyClip)
                Toast.makeText(context, AppLocaleManager.tKey("companion.kt.ClipboardAutoScrubber.k918fdc", "Буфер обміну безпечно очищено (ZDR)"), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // ignore
            }
        }
        // Not null here because it was assigned just above; 30000 ms matches the 30 seconds shown
        // in the toast.
        handler.postDelayed(pendingScrubRunnable!!, 30000L)
    }

    /**
     * Clears the active delete timer.
     */
    fun cancelPendingScrub() {
        pendingScrubRunnable?.let { handler.removeCallbacks(it) }
        pendingScrubRunnable = null
    }

    /**
     * Immediately wipes the entire clipboard.
     */
    fun scrubNow(context: Context) {
        // Cancelling first stops an earlier timer from firing again after this immediate wipe.
        cancelPendingScrub()
        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val emptyClip = ClipData.newPlainText("scrubbed", "")
            clipboard.setPrimaryClip(emptyClip)
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Schedules a clipboard cleanup with a custom delay in seconds.
     */
    fun scheduleScrubbing(context: Context, delaySeconds: Int = 30) {
        cancelPendingScrub()
        pendingScrubRunnable = Runnable {
            try {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val emptyClip = ClipData.newPlainText("scrubbed", "")
                clipboard.setPrimaryClip(emptyClip)
            } catch (e: Exception) {
                // ignore
            }
        }
        // Int seconds widen to Long milliseconds: delaySeconds 45 gives 45000L, and the default 30
        // gives the same 30000 ms as copySensitiveWithAutoWipe.
        handler.postDelayed(pendingScrubRunnable!!, delaySeconds * 1000L)
    }
}
