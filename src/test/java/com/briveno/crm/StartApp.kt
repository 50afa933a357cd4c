/*
 * Starts one of three activities, picked by the "start" system property, and gives it about 3 s of
 * looper time so its first loads can finish. It then draws the window's decor view into a bitmap,
 * writes it as start-<name>.png under build.dir (target by default) and prints the screen's text
 * as a tree. Two describe overloads do the printing: the View one walks classic views and passes
 * Compose roots to the SemanticsNode one, which prints text and content descriptions.
 */
package com.briveno.crm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (README): runs an activity of the app in Robolectric, its host here, with the stand-ins
 * running, saves a screenshot under target/ and prints what the screen shows.
 * -Dstart=field (default, the launcher FieldActivity), crm (the CRM screen) or sip (the SIP setup screen).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        StubBackend.await()
        // Any value other than "crm" or "sip", including a misspelled one, falls back to
        // FieldActivity.
        val name = System.getProperty("start", "field")
        val screen = when (name) {
            "crm" -> MainActivity::class.java
            "sip" -> com.briveno.sip.MainActivity::class.java
            else -> FieldActivity::class.java
        }
        val activity = Robolectric.buildActivity(screen).setup().get()
        // 30 rounds of 100 ms looper time and 50 ms sleep, about 3 s on the looper clock and 1.5 s
        // of real time for background work.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which the w400dp-h800dp-xhdpi
        // qualifiers set.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("build.dir", "target"), "start-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${screen.name} shows:")
        describe(root, "  ")
        println("Screenshot: ${file.absolutePath}")
    }

    /**
     * Skips views that are not VISIBLE, together with their children, and prints at most one line
     * per view. A Compose root is printed through its unmerged semantics tree; a TextView prints
     * its text, or its hint when the text is empty; any other view prints its content description.
     */
    private fun describe(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        when {
            view is RootForTest -> describe(view.semanticsOwner.unmergedRootSemanticsNode, indent)
            view is TextView && view.text.isNotEmpty() -> println("$indent${view.javaClass.simpleName}: ${view.text}")
            view is TextView && !view.hint.isNullOrEmpty() -> println("$indent${view.javaClass.simpleName} (${view.hint})")
            view.contentDescription != null -> println("$indent${view.javaClass.simpleName} [${view.contentDescription}]")
        }
        // Children are printed with the same indent, so the output is a flat list.
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), indent)
    }

    private fun describe(node: SemanticsNode, indent: String) {
        val config = node.config
        // Editable text is preferred over plain Text, so a text field prints what was typed and
        // not its label.
        val text = (config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) }
            ?: config.getOrNull(SemanticsProperties.Text).orEmpty()).joinToString(" ")
        val description = config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString(" ")
        // Nodes with neither text nor description print nothing, but their children are still
        // visited.
        if (text.isNotBlank() || description.isNotBlank()) println("$indent${text}${if (description.isBlank()) "" else " [$description]"}")
        node.children.forEach { describe(it, indent) }
    }
}
