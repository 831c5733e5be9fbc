/*
 * The start command: the phone's stand-in. Robolectric is the phone (the host program); this starts
 * LorraTroApplication and MainActivity on it, against the VPS stand-in (started here unless
 * -Dlorratro.vps points elsewhere), plays the steps given in -Dsteps, and prints what the screen
 * shows after each one, with PNG screenshots in target/screens/ (the phone's storage is kept in target/phone/).
 *
 *   mvn -q test -Dtest=Start -Dsteps='type Courriel=ana@example.org; click Se connecter; show'
 *
 * Steps, separated by ';':
 *   type LABEL=TEXT     types TEXT into the field labelled LABEL
 *   click TEXT          clicks the node showing TEXT (or so described); "click TEXT#2" the second one
 *   longclick TEXT      a long press on it
 *   swipe left|right    a swipe across the screen
 *   wait SECONDS        lets the app, its sync and its timers run (default 2)
 *   show [NAME]         prints the screen and writes target/screens/NAME.png
 *   restart             ends the app's process and starts it again (the phone's storage is kept)
 *   other login EMAIL PASSWORD | other METHOD PATH [JSON]   another device of the account, by plain HTTP
 *   alarm               waits for the app's next alarm and fires it
 *   deny notifications|exact|fullscreen   the phone refuses that permission
 * -Dinvitation=CODE hands MainActivity the "invitation" extra; -Dvps.invitations the codes the
 * VPS stand-in knows (default BIENVENUE).
 */
package online.lorratro.phone

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import online.lorratro.app.MainActivity
import online.lorratro.vps.Vps
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(ParameterizedRobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start(private val phase: Int, private val steps: List<String>) {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private var activity: Activity? = null

    @Test
    fun run() {
        KeyStoreStandIn.register()
        val storage = File(app.dataDir.path)
        if (phase > 0) phone.copyRecursively(storage, overwrite = true)
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("invitation")?.let { intent.putExtra("invitation", it) }
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        settle(2.0)
        show("start-$phase")
        for (step in steps) {
            println("> $step")
            play(step.substringBefore(' '), step.substringAfter(' ', ""))
        }
        phone.deleteRecursively()
        storage.copyRecursively(phone, overwrite = true)
        AppProcess.end()
    }

    private fun play(verb: String, rest: String) {
        when (verb) {
            "type" -> compose.onNode(hasSetTextAction() and hasText(rest.substringBefore('='), substring = true))
                .performTextReplacement(rest.substringAfter('='))
            "click" -> node(rest).performClick()
            "longclick" -> node(rest).performTouchInput { longClick() }
            "swipe" -> compose.onAllNodes(isRoot())[0].performTouchInput { if (rest == "left") swipeLeft() else swipeRight() }
            "wait" -> settle(rest.toDoubleOrNull() ?: 2.0)
            "show" -> show(rest.ifBlank { "screen" })
            "other" -> other(rest.split(' ', limit = 3))
            "alarm" -> alarm()
            "deny" -> when (rest) {
                "notifications" -> shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
                "exact" -> ShadowAlarmManager.setCanScheduleExactAlarms(false)
                "fullscreen" -> shadowOf(app).denyPermissions("android.permission.USE_FULL_SCREEN_INTENT")
            }
            else -> error("étape inconnue : $verb")
        }
        if (verb != "wait" && verb != "show") settle(0.5)
    }

    private fun node(text: String) = text.substringBefore('#').let { label ->
        val index = text.substringAfter('#', "1").toInt() - 1
        val matcher = hasText(label) or hasContentDescription(label)
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().getOrNull(index)
            ?: error("rien ne montre « $label » à l’écran")
        compose.onAllNodes(matcher, useUnmergedTree = true)[index]
    }

    /** Lets the app run: its main thread, its background work (sync, server calls) and its clock. */
    private fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            Thread.sleep(50)
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idle()
        } while (System.currentTimeMillis() < end)
        compose.waitForIdle()
    }

    /** Prints the texts of every window (the screen, then any dialog) and writes their picture. */
    private fun show(name: String) {
        compose.waitForIdle()
        println("== screen ($name) ==")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEachIndexed { index, root ->
            if (index > 0) println("-- window ${index + 1} --")
            texts(root).forEach { println("  $it") }
        }
        val views = rootViews()
        val screen = views.first()
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread {
            val canvas = Canvas(bitmap)
            views.forEachIndexed { index, view ->
                if (index > 0) canvas.drawColor(Color.argb(110, 0, 0, 0))
                canvas.save()
                if (index > 0) canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
                view.draw(canvas)
                canvas.restore()
            }
        }
        val out = File(build, "screens/$name.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: ${out.path}")
    }

    private fun texts(node: SemanticsNode): List<String> {
        val own = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" },
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        ).filter { it.isNotBlank() }
        return own.distinct() + node.children.flatMap { texts(it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun rootViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        return views.filter { it.isShown && it.width > 0 }
    }

    private fun other(words: List<String>) {
        if (words[0] == "login") {
            otherToken = http("POST", "/v1/auth/login", null, JSONObject().put("email", words[1]).put("password", words[2]).put("deviceName", "Autre appareil").toString()).getString("accessToken")
            println("  autre appareil connecté")
        } else {
            println("  " + http(words[0], words[1], otherToken, words.getOrNull(2)).toString(2).replace("\n", "\n  "))
        }
    }

    private fun http(method: String, path: String, token: String?, body: String?): JSONObject {
        val connection = URL(System.getProperty("lorratro.vps") + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (connection.responseCode < 300) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText()).put("status", connection.responseCode)
    }

    private fun alarm() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val next = alarms.peekNextScheduledAlarm() ?: return println("  aucune alarme programmée")
        println("  alarme de ${java.time.Instant.ofEpochMilli(next.triggerAtTime)}")
        // The phone's wall clock is the real one: wait until the alarm's time comes.
        settle(maxOf(0L, next.triggerAtTime - System.currentTimeMillis()) / 1000.0)
        alarms.fireAlarm(next)
        settle(1.0)
    }

    companion object {
        private val build = File(System.getProperty("build.dir", "target"))
        private val phone = File(build, "phone")
        private var otherToken: String? = null

        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "phase {0}")
        fun phases(): List<Array<Any>> {
            if (System.getProperty("lorratro.vps") == null) {
                val invitations = System.getProperty("vps.invitations", "BIENVENUE").split(',').toSet()
                System.setProperty("lorratro.vps", Vps(invitations, watchMillis = 3_000).address)
            }
            println("VPS: ${System.getProperty("lorratro.vps")}")
            phone.deleteRecursively()
            val steps = System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
            val phases = mutableListOf(mutableListOf<String>())
            for (step in steps) if (step == "restart") phases += mutableListOf<String>() else phases.last() += step
            return phases.mapIndexed { index, list -> arrayOf(index, list) }
        }
    }
}
