package androidx.biometric

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Plays the fingerprint sensor, which Robolectric can't give: the prompt's callback, as the
 * activity handed it to BiometricPrompt, gets a successful authentication.
 */
fun succeedBiometricPrompt(activity: FragmentActivity) {
    val model = ViewModelProvider(activity).get(BiometricViewModel::class.java)
    model.getClientCallback().onAuthenticationSucceeded(
        BiometricPrompt.AuthenticationResult(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
    )
}
