/*
 * Launches MainActivity on a phone-sized screen, prints its semantics tree and saves a PNG of the
 * first frame for inspection.
 */
package com.example.iptvplayer

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** "Start the app": mvn -B test -Dtest=LaunchApp -> prints the first screen and writes target/screen.png */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        // Depth 20 is deep enough to show the first screen's nested nodes.
        println(compose.onRoot().printToString(maxDepth = 20))
        val root = compose.activity.window.decorView
        // The bitmap takes the decor view's size; the qualifiers give a 411 by 891 dp screen at
        // xxhdpi, three pixels per dp.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The draw is run on the UI thread, the thread that owns the view hierarchy.
        compose.runOnUiThread { root.draw(android.graphics.Canvas(bmp)) }
        // The path is relative to the working directory; PNG is lossless, so the quality of 100
        // has no effect.
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png ${bmp.width}x${bmp.height}")
    }
}
