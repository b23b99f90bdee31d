package ua.com.bralania.id.companion

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Short vibrations for the break-glass countdown: a tick for each new ticket, a double pulse for
 * success.
 */
object HapticFeedbackHelper {

    fun tick(context: Context) {
        vibrate(context, VibrationEffect.createOneShot(20L, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    fun success(context: Context) {
        vibrate(context, VibrationEffect.createWaveform(longArrayOf(0L, 40L, 60L, 40L), -1))
    }

    private fun vibrate(context: Context, effect: VibrationEffect) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (vibrator.hasVibrator()) vibrator.vibrate(effect)
    }
}
