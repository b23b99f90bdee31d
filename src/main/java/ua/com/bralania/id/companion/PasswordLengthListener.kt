/*
 * Keeps the password length in step with a slider: each change stores the new length in the shared
 * box, labels it in words or characters by the shared mode, then calls refreshPassword with the
 * checkboxes and the preview and entropy views. Touch start and stop do nothing.
 */
package ua.com.bralania.id.companion

import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Slider listener around password length to update text status visually.
 */
class PasswordLengthListener(
	private val currentLength: Ref.IntRef,
	private val currentMode: Ref.ObjectRef<SecurePasswordVaultService.PasswordMode>,
	private val tvLength: TextView,
	private val cbUpper: CheckBox,
	private val cbLower: CheckBox,
	private val cbDigits: CheckBox,
	private val cbSpecial: CheckBox,
	private val cbAvoidAmbiguous: CheckBox,
	private val tvPreview: TextView,
	private val tvEntropy: TextView
) : SeekBar.OnSeekBarChangeListener {
	override fun onProgressChanged(
		seekBar: SeekBar,
		progress: Int,
		fromUser: Boolean
	) {
		// The offset makes slider position 0 mean length 8; progress 12 gives 20.
		currentLength.element = progress + 8
		val unit = if (currentMode.element == SecurePasswordVaultService.PasswordMode.PASSPHRASE) AppLocaleManager.tKey("companion.kt.MainActivity.kcb6b5e", "слів") else AppLocaleManager.tKey("companion.kt.MainActivity.ka129a3", "символів")
		tvLength.text = "${currentLength.element} ${unit}"
		refreshPassword(
			currentLength,
			cbUpper,
			cbLower,
			cbDigits,
			cbSpecial,
			cbAvoidAmbiguous,
			currentMode,
			tvPreview,
			tvEntropy
		)
	}

	override fun onStartTrackingTouch(seekBar: SeekBar) {
	}

	override fun onStopTrackingTouch(seekBar: SeekBar) {
	}
}
