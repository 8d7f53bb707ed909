/*
 * The start command of the README (`mvn -B -q test -Dtest=StartApp`): starts the homeserver
 * stand-in on 127.0.0.1, then the real App and MainActivity in Robolectric, and prints the text
 * that the first screen shows once the session restore has finished.
 */
package com.evvetix.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.evvetix.app.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    init { TestEnv.install() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("Homeserver stand-in: ${TestEnv.server.baseUrl}")
        rule.waitUntil(20_000) { MatrixSession.state.value != MatrixSession.State.Loading }
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("Screen:\n" + texts.joinToString("\n") { "  $it" })
    }
}
