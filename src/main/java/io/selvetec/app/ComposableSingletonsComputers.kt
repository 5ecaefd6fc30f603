package io.selvetec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures nothing, so one shared instance serves every composition, and Compose can
 * skip a slot whose lambda is unchanged.
 */
internal object ComposableSingletonsComputers {

	internal val `lambda$1206601475`: @Composable () -> Unit = { Text("Your password") }

	internal val `lambda$1330736314`: @Composable () -> Unit = { Text("Code from your authenticator app, if you use one") }

	internal val `lambda$68941002`: @Composable RowScope.() -> Unit = { Text("Cancel") }

	internal val `lambda$604104942`: @Composable RowScope.() -> Unit = { Text("Lock") }

	/**
	 * The error color is read from the theme at composition time, so this label follows theme
	 * changes.
	 */
	internal val `lambda$120261041`: @Composable RowScope.() -> Unit = { Text(text = "Erase", color = MaterialTheme.colorScheme.error) }

	internal val `lambda$-324708567`: @Composable () -> Unit = { Text("New password, 12 characters or more") }
}
