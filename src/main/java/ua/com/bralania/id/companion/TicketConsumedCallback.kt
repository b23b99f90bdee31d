package ua.com.bralania.id.companion

import android.os.Handler
import android.widget.TextView
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Callback for polling whether the ticket has been consumed by the PC.
 */
class TicketConsumedCallback(
	private val activity: MainActivity,
	private val isConsumedReported: Ref.BooleanRef,
	private val tvTimer: TextView,
	private val timerHandler: Handler,
	private val secondsLeft: Ref.IntRef
) : Callback {
	override fun onFailure(call: Call, e: IOException) {
		// Silently fail — the next poll tries again
	}

	override fun onResponse(call: Call, response: Response) {
		response.use {
			if (response.isSuccessful) {
				val bodyStr = response.body?.string() ?: ""
				if (bodyStr.contains("consumed") && bodyStr.contains("true")) {
					// OkHttp calls back off the main thread, so the flag and view updates run on
					// the UI thread.
					activity.runOnUiThread {
						// Only the first consumed response acts, even if several polls report it
						// before the reset.
						if (!isConsumedReported.element) {
							isConsumedReported.element = true
							tvTimer.text = activity.getString(
								R.string.break_glass_consumed_pc
							)

							// Play success haptic
							HapticFeedbackHelper.success(activity)

							// After a short pause, let the timer issue a new ticket
							timerHandler.postDelayed({
								// A value of 1 sends the timer's next tick into its regenerate
								// branch.
								isConsumedReported.element = false
								secondsLeft.element = 1 // Trigger new generation sequence
							}, 2000L)
						}
					}
				}
			}
		}
	}
}
