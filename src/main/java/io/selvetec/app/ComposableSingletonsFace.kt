/*
 * Keeps the call screen's captions as shared composable lambdas, so every use passes the same
 * instance. Each one takes a RowScope receiver, which fits row content slots such as a Material 3
 * button. All but one show plain text in the theme's default colour.
 */
package io.selvetec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsFace {

	/**
	 * White is fixed here rather than taken from the theme, so this caption looks the same under
	 * any colour scheme.
	 */
	internal val whiteCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Color.White) }

	internal val soundOnlyLabel: @Composable RowScope.() -> Unit = { Text("Sound only") }

	internal val faceCallLabel: @Composable RowScope.() -> Unit = { Text("FaceCall") }

	internal val declineLabel: @Composable RowScope.() -> Unit = { Text("Decline") }

	internal val answerLabel: @Composable RowScope.() -> Unit = { Text("Answer") }

	internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

	internal val hangUpLabel: @Composable RowScope.() -> Unit = { Text("Hang up") }

	internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Close") }
}
