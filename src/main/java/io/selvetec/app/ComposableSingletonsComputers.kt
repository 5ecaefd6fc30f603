/*
 * Holds the captions for the password, authenticator code, lock and erase prompts as shared
 * composable lambdas, each built once when the object loads. Lambdas with no receiver fit plain
 * slots, and the RowScope ones fit row content slots such as a Material 3 button.
 */
package io.selvetec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsComputers {

	internal val passwordLabel: @Composable () -> Unit = { Text("Your password") }

	internal val codeLabel: @Composable () -> Unit = { Text("Code from your authenticator app, if you use one") }

	internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

	internal val lockLabel: @Composable RowScope.() -> Unit = { Text("Lock") }

	/**
	 * The error colour is read from MaterialTheme on each composition, so it follows whatever
	 * colour scheme is active.
	 */
	internal val eraseLabel: @Composable RowScope.() -> Unit = { Text(text = "Erase", color = MaterialTheme.colorScheme.error) }

	internal val newPasswordLabel: @Composable () -> Unit = { Text("New password, 12 characters or more") }
}
