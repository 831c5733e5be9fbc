package online.lorratro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Phone()).around(compose)

    @Test
    fun startShowsSignIn() {
        for (text in listOf("Se connecter", "Créer un compte", "Courriel", "Mot de passe")) {
            compose.onAllNodesWithText(text).onFirst().assertIsDisplayed()
        }
    }
}
