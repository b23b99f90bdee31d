/*
 * On each click, passes the shared visibility flag, the password view and value, the eye icon, the
 * activity, the item and the clicked view to toggleVaultItemPassword.
 */
package ua.com.bralania.id.companion

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class VaultItemPasswordToggleListener(
	private val isVisible: Ref.BooleanRef,
	private val tvPassword: TextView,
	private val password: String,
	private val eyeIcon: ImageView,
	private val activity: MainActivity,
	private val item: VaultItem,
) : View.OnClickListener {
	override fun onClick(v: View?) {
		toggleVaultItemPassword(isVisible, tvPassword, password, eyeIcon, activity, item, v)
	}
}
