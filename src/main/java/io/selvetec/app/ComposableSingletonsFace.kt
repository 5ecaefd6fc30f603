package io.selvetec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These hold shared, capture-free slot contents; each instance is reused on every recomposition.
 */
internal object ComposableSingletonsFace {

	/**
	 * White, unlike the other Cancel below, which keeps the default content color; pick the one
	 * matching its background.
	 */
	internal val `lambda$677334840`: @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Color.White) }

	internal val `lambda$1912094586`: @Composable RowScope.() -> Unit = { Text("Sound only") }

	internal val `lambda$909012515`: @Composable RowScope.() -> Unit = { Text("FaceCall") }

	internal val `lambda$1329261937`: @Composable RowScope.() -> Unit = { Text("Decline") }

	internal val `lambda$-559933990`: @Composable RowScope.() -> Unit = { Text("Answer") }

	internal val `lambda$-2068427498`: @Composable RowScope.() -> Unit = { Text("Cancel") }

	internal val `lambda$-1819149097`: @Composable RowScope.() -> Unit = { Text("Hang up") }

	internal val `lambda$250949173`: @Composable RowScope.() -> Unit = { Text("Close") }
}
