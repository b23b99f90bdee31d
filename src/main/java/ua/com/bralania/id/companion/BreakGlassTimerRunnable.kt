/*
 * Runs a break-glass countdown on the given handler, reposting itself every 1000 ms, with its
 * count, ticket and consumed flag held in Ref boxes shared with other code. Above 1 second left it
 * counts down, updates the bar and text, and calls checkTicketConsumed on even seconds; otherwise
 * it issues a new ticket, resets to 30 and calls startBeacon.
 */
package ua.com.bralania.id.companion

import android.os.Handler
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Runnable handling the 30s countdown loop.
 */
class BreakGlassTimerRunnable(
	private val secondsLeft: Ref.IntRef,
	private val pbCountdown: ProgressBar?,
	private val isConsumedReported: Ref.BooleanRef,
	private val tvTimer: TextView,
	private val activity: MainActivity,
	private val timerHandler: Handler,
	private val currentTicket: Ref.ObjectRef<BreakGlassEmergencyChannelManager.BreakGlassTicket?>,
	private val tvCode: TextView,
	private val tvTicket: TextView
) : Runnable {
	override fun run() {
		// Any value of 1 or less takes the reset branch, so setting secondsLeft to 1 forces a new
		// ticket on the next tick; from 2 the count drops to 1 here and resets one tick later.
		if (secondsLeft.element > 1) {
			secondsLeft.element--
			pbCountdown?.progress = secondsLeft.element
			if (!isConsumedReported.element) {
				tvTimer.text = activity.getString(
					R.string.break_glass_status_active, secondsLeft.element
				)
			}

			// Check if PC consumed ticket every 2 seconds during countdown
			if (secondsLeft.element % 2 == 0) {
				checkTicketConsumed(
					isConsumedReported,
					currentTicket,
					activity,
					tvTimer,
					timerHandler,
					secondsLeft
				)
			}

			timerHandler.postDelayed(this, 1000L)
		} else {
			// Countdown ran out (or a consumption forced a reset): generate a new ticket and restart at 30s
			currentTicket.element = BreakGlassEmergencyChannelManager.generateBreakGlassTicket(activity)
			tvCode.text = currentTicket.element!!.numericCode
			tvTicket.text = currentTicket.element!!.ticketId

			secondsLeft.element = 30
			pbCountdown?.progress = 30
			isConsumedReported.element = false
			tvTimer.text = activity.getString(
				R.string.break_glass_status_active, 30
			)

			startBeacon(activity, currentTicket.element!!)
			HapticFeedbackHelper.tick(activity)
			timerHandler.postDelayed(this, 1000L)
		}
	}
}
