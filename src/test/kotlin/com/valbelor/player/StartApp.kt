package com.valbelor.player

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.valbelor.player.data.api.HostOverride
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test run): MainActivity launched with
 * MusicApplication under Robolectric, as the host launches it, with the stubs running and the
 * setting pointing at them. It prints the text on screen, signs in as a user would (the account
 * stand-in refuses) and prints the screen again; screenshots go to target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val out = File("target/start").apply { mkdirs() }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }

    private fun show(step: String) {
        compose.waitForIdle()
        val screen = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }
        println("── $step ──\n" + screen.joinToString("\n"))
        File(out, "$step.txt").writeText(screen.joinToString("\n"))
        val shot = File(out, "$step.png")
        runCatching {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("(screenshot: ${shot.path})") }.onFailure { shot.delete(); println("(no screenshot: ${it.message})") }
    }

    @Test fun start() {
        println("stubs at " + (HostOverride.base ?: Stubs.start()))
        show("1-launch")
        compose.onNodeWithText("Usuario").performTextInput(System.getProperty("musicgo.user") ?: "ana")
        compose.onNodeWithText("Contraseña").performTextInput(System.getProperty("musicgo.password") ?: "clave123")
        compose.onNodeWithText("Iniciar sesión").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("suscripción", substring = true).fetchSemanticsNodes().isNotEmpty() }
        show("2-sign-in")
    }
}
