// Part of the host's stand-in (Robolectric plays the phone): reads and drives the OtaApp screen
// through Compose's semantics tree, as the user's eyes and fingers would; Compose's ui-test
// artifacts are not served here. The start and the tests use it.
package com.evdetra.otaworkbench.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

class Screen(private val activity: Activity) {
    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        settle(20)
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        walk(root(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
        return all
    }

    private fun SemanticsNode.text(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" "), config.getOrNull(SemanticsProperties.EditableText)?.text,
    ).joinToString(" ")

    /** Every text the screen shows, a line for each element. */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

    fun shows(part: String): Boolean = texts().any { part in it }

    fun click(button: String) {
        // The OnClick action is called directly, with no touch events, whereas Compose ui-test's
        // performClick injects a tap at the node's position.
        nodes().first { it.text() == button && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    fun type(field: String, value: String) {
        nodes().first { field in it.text() && SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }

    /** Runs what the main looper holds, frames included, moving its clock on by [ms]. */
    fun settle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits for work on other threads (the upload) to reach the screen. */
    fun await(part: String, seconds: Long = 20) {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!shows(part)) { check(System.nanoTime() < end) { "screen never showed '$part': ${texts()}" }; Thread.sleep(20) }
    }
}
