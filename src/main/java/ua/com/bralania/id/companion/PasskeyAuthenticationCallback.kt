/*
 * On a successful biometric prompt, passes the user title and email given at construction to
 * activity.completePasskeyLogin; other outcomes keep the base class behaviour.
 */
package ua.com.bralania.id.companion

import androidx.biometric.BiometricPrompt

/**
 * Callback for passkey authentication.
 */
class PasskeyAuthenticationCallback(
	private val activity: MainActivity,
	private val userTitle: String,
	private val email: String
) : BiometricPrompt.AuthenticationCallback() {
	override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
		super.onAuthenticationSucceeded(result)
		activity.completePasskeyLogin(userTitle, email)
	}
}
