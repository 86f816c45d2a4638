/*
 * The start command (README): starts the replacement server, runs GxApp and MainActivity in
 * Robolectric with gx.api.base pointing at it, prints the texts on screen before and after the
 * privacy consent, and writes a screenshot to target/start.png. Not part of the test run.
 */
package com.alnovik.transfer

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        // Starting the server first sets gx.api.base before the activity is built and reads it.
        println("replacement server: " + TestServer.start().base())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // waitUntil keeps running the main looper; without that, the consent dialog would never be
        // shown.
        TestServer.waitUntil("consent dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val consent = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        println("== on screen, consent dialog:\n" + texts(consent.window!!.decorView).joinToString("\n"))
        // Agreeing to consent is what starts the guest login; a non-null session token marks that
        // it has finished.
        consent.getButton(Dialog.BUTTON_POSITIVE).performClick()
        TestServer.waitUntil("guest login") { SessionManager.token() != null }
        // Gives post-login loading about 3 s to draw before the screen is read.
        TestServer.settle(3000)
        val root = activity.window.decorView
        println("== on screen, after agreeing:\n" + texts(root).joinToString("\n"))
        // The @Config qualifiers give 360×720 dp at xhdpi (×2), so the bitmap is 720×1440 px.
        // NATIVE graphics mode makes root.draw paint real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory; mkdirs creates target if it is missing.
        val out = File("target/start.png").also { it.parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + out.absolutePath)
    }

    /**
     * A depth-first walk in child order. Any view that is not shown drops its whole subtree, and
     * blank texts are skipped.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
