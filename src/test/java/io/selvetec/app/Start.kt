/*
 * Draws MainActivity's first screen to target/start.png and prints the texts on it. The activity
 * is built and set up under Robolectric's native graphics mode, and its decor view is drawn into a
 * bitmap. That view tree is then searched for Compose roots, whose unmerged semantics trees give
 * each Text, depth first.
 */
package io.selvetec.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import io.selvetec.stubs.Servers
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app (`mvn test -Dtest=Start`): MainActivity's screen goes to target/start.png, its texts to the output. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Servers.up()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // createBitmap throws if the decor view was not laid out to a nonzero size.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        texts(screen).forEach(::println)
    }

    /**
     * Only a Compose root yields text. Other leaf views, a TextView among them, add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is RootForTest -> texts(v.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
}
