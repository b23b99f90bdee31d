/*
 * Passes radio-group selection changes to onPasswordModeChecked, together with the shared mode and
 * length boxes, the option checkboxes, the length slider and label, and the preview and entropy
 * views.
 */
package ua.com.bralania.id.companion

import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PasswordModeChangeListener(
	private val currentMode: Ref.ObjectRef<SecurePasswordVaultService.PasswordMode>,
	private val cbUpper: CheckBox,
	private val cbLower: CheckBox,
	private val cbDigits: CheckBox,
	private val cbSpecial: CheckBox,
	private val cbAvoidAmbiguous: CheckBox,
	private val currentLength: Ref.IntRef,
	private val lengthBar: SeekBar,
	private val tvLength: TextView,
	private val tvPreview: TextView,
	private val tvEntropy: TextView,
) : RadioGroup.OnCheckedChangeListener {
	/**
	 * The group may be null and is forwarded as it is, along with the checked id.
	 */
	override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
		onPasswordModeChecked(
			currentMode,
			cbUpper,
			cbLower,
			cbDigits,
			cbSpecial,
			cbAvoidAmbiguous,
			currentLength,
			lengthBar,
			tvLength,
			tvPreview,
			tvEntropy,
			group,
			checkedId,
		)
	}
}
