/*
 * Collects the main screen's captions as composable lambdas that are created once and shared by
 * every caller. Most take a RowScope receiver for row content slots such as buttons. The ones
 * without a receiver suit plain slots. Most captions show plain text in the theme's default style,
 * but some set a style of their own.
 */
package io.selvetec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivity {

	internal val signInLabel: @Composable RowScope.() -> Unit = { Text("Sign in") }

	internal val endLabel: @Composable RowScope.() -> Unit = { Text("End") }

	internal val removeKeysLabel: @Composable RowScope.() -> Unit = { Text("Remove the keys from this phone") }

	internal val changePasswordLabel: @Composable RowScope.() -> Unit = { Text("Change password") }

	internal val accountPageLabel: @Composable RowScope.() -> Unit = { Text("Plan and more on the account page") }

	internal val addAccountLabel: @Composable RowScope.() -> Unit = { Text("Add another account") }

	/**
	 * titleLarge is read from MaterialTheme on each composition, so changing the theme's
	 * typography changes this caption's size.
	 */
	internal val authenticateLabel: @Composable RowScope.() -> Unit = { Text(text = "Authenticate", style = MaterialTheme.typography.titleLarge) }

	internal val allowLocationLabel: @Composable RowScope.() -> Unit = { Text("Allow location") }

	/**
	 * Has no RowScope receiver, unlike the button captions around it, so it fits slots that take a
	 * plain composable.
	 */
	internal val addressLabel: @Composable () -> Unit = { Text("FaceCall a Quillmere address") }

	internal val callLabel: @Composable RowScope.() -> Unit = { Text("Call") }

	internal val faceCallLabel: @Composable RowScope.() -> Unit = { Text("FaceCall") }

	internal val keepConnectedLabel: @Composable RowScope.() -> Unit = { Text("Keep it connected") }

	internal val devicesLabel: @Composable RowScope.() -> Unit = { Text("Devices and sign-ins") }

	internal val appsLabel: @Composable RowScope.() -> Unit = { Text("Quillmere apps") }

	internal val backLabel: @Composable RowScope.() -> Unit = { Text("\u2039 Back") }

	internal val digitsLabel: @Composable () -> Unit = { Text("The two digits on the other screen") }

	internal val approveLabel: @Composable RowScope.() -> Unit = { Text("Approve") }

	internal val notMeLabel: @Composable RowScope.() -> Unit = { Text("That wasn't me") }

	/**
	 * Shares its name with passwordLabel in ComposableSingletonsComputers but has a different
	 * caption. The two live in separate objects, so changing one leaves the other as it is.
	 */
	internal val passwordLabel: @Composable () -> Unit = { Text("Password") }

	internal val codeLabel: @Composable () -> Unit = { Text("Code from your authenticator") }

	internal val recoveryKeyLabel: @Composable () -> Unit = { Text("Recovery key") }

	internal val setUpLabel: @Composable RowScope.() -> Unit = { Text("Set up") }
}
