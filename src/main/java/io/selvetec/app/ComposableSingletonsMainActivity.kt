package io.selvetec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button contents take a RowScope receiver; the plain () -> Unit entries fit only slots typed that
 * way, such as field labels.
 */
internal object ComposableSingletonsMainActivity {

	internal val `lambda$130239462`: @Composable RowScope.() -> Unit = { Text("Sign in") }

	internal val `lambda$-1455243061`: @Composable RowScope.() -> Unit = { Text("End") }

	internal val `lambda$-2108963642`: @Composable RowScope.() -> Unit = { Text("Remove the keys from this phone") }

	internal val `lambda$-2120920643`: @Composable RowScope.() -> Unit = { Text("Change password") }

	internal val `lambda$1791637163`: @Composable RowScope.() -> Unit = { Text("Plan and more on the account page") }

	internal val `lambda$-706707488`: @Composable RowScope.() -> Unit = { Text("Add another account") }

	/**
	 * The titleLarge style sets this label apart from the other, default-styled button texts.
	 */
	internal val `lambda$1327306187`: @Composable RowScope.() -> Unit = { Text(text = "Authenticate", style = MaterialTheme.typography.titleLarge) }

	internal val `lambda$732064040`: @Composable RowScope.() -> Unit = { Text("Allow location") }

	internal val `lambda$530966493`: @Composable () -> Unit = { Text("FaceCall a Quillmere address") }

	internal val `lambda$-1205100274`: @Composable RowScope.() -> Unit = { Text("Call") }

	internal val `lambda$1109201541`: @Composable RowScope.() -> Unit = { Text("FaceCall") }

	internal val `lambda$-238226967`: @Composable RowScope.() -> Unit = { Text("Keep it connected") }

	internal val `lambda$-1955060403`: @Composable RowScope.() -> Unit = { Text("Devices and sign-ins") }

	internal val `lambda$-369843836`: @Composable RowScope.() -> Unit = { Text("Quillmere apps") }

	internal val `lambda$-1524588227`: @Composable RowScope.() -> Unit = { Text("\u2039 Back") }

	internal val `lambda$-1287194214`: @Composable () -> Unit = { Text("The two digits on the other screen") }

	internal val `lambda$-71735468`: @Composable RowScope.() -> Unit = { Text("Approve") }

	internal val `lambda$763081942`: @Composable RowScope.() -> Unit = { Text("That wasn't me") }

	/**
	 * Password, authenticator code and recovery key are separate labels, so each field can be
	 * captioned on its own.
	 */
	internal val `lambda$-580368353`: @Composable () -> Unit = { Text("Password") }

	internal val `lambda$-1476581354`: @Composable () -> Unit = { Text("Code from your authenticator") }

	internal val `lambda$-221799337`: @Composable () -> Unit = { Text("Recovery key") }

	internal val `lambda$1704431130`: @Composable RowScope.() -> Unit = { Text("Set up") }
}
