/*
 * The start command: the phone's stand-in. Robolectric is the phone (the host program); this starts
 * LorraTroApplication and MainActivity on it, against the VPS stand-in (started here unless
 * -Dlorratro.vps points elsewhere), plays the steps given in -Dsteps, and prints what the screen
 * shows after each one (its windows, then the notifications it shows), with PNG screenshots in target/screens/
 * (the phone's storage is kept in target/phone/).
 *
 *   mvn -q test -Dtest=Start -Dsteps='type Courriel=ana@example.org; click Se connecter; show'
 *
 * Steps, separated by ';':
 *   type LABEL=TEXT     types TEXT into the field labelled LABEL
 *   click TEXT          taps what shows TEXT (or is so described); "click TEXT#2" the second one
 *   tick TEXT           taps the checkbox beside that text (a label, or a card's title)
 *   doubleclick TEXT    two quick taps on it
 *   longclick TEXT [DX DY]  a long press on it (or DX, DY pixels from its centre)
 *   drag TEXT DX DY     a long press on it, then a move by DX, DY pixels (swipe TEXT DX DY: no hold)
 *   wait SECONDS        lets the app, its sync and its timers run (default 2)
 *   show [NAME]         prints the screen and its notifications, and writes target/screens/NAME.png
 *   notification [TEXT]  taps the action TEXT of the phone's notification (notification Arrêter), or with no TEXT
 *                       the notification itself
 *   restart             ends the app's process and starts it again (the phone's storage is kept)
 *   other login EMAIL PASSWORD | other METHOD PATH [JSON]   another device of the account, by plain HTTP
 *   alarm               waits for the app's next alarm and fires it
 *   network off|on      cuts the phone's network, or gives it back (the app hears of it)
 *   deny notifications|exact|fullscreen   the phone refuses that permission
 * -Dinvitation=CODE hands MainActivity the "invitation" extra; -Dvps.invitations the codes the
 * VPS stand-in knows (default BIENVENUE).
 */
package online.lorratro.phone

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import online.lorratro.app.MainActivity
import online.lorratro.vps.Vps
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(ParameterizedRobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class Start(private val phase: Int, private val steps: List<String>) {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun run() {
        AppProcess.begin()
        KeyStoreStandIn.register()
        System.setProperty("lorratro.vps", network.address)
        println("VPS: $server (through the phone's network ${network.address})")
        // The phone's storage is back before the app's process starts: the Application (whose WorkManager writes
        // its database at once) is created when it is first asked for, in the folder Robolectric names so.
        val storage = RuntimeEnvironment.getTempDirectory().createIfNotExists("online.lorratro.app-dataDir").toFile()
        if (phase > 0) phone.copyRecursively(storage, overwrite = true) else phone.deleteRecursively()
        check(app.dataDir == storage) { "Robolectric keeps the app's storage elsewhere: ${app.dataDir}" }
        // The person has allowed the app's notifications, exact alarms and full-screen reminders ("deny" takes them back).
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS", "android.permission.USE_FULL_SCREEN_INTENT")
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("invitation")?.let { intent.putExtra("invitation", it) }
        ActivityScenario.launch<MainActivity>(intent)
        Screen.settle(2.0)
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
        val words = rest.split(' ')
        when (verb) {
            "type" -> Screen.type(rest.substringBefore('='), rest.substringAfter('='))
            "click" -> Screen.click(rest)
            "tick" -> Screen.tick(rest)
            "doubleclick" -> Screen.doubleClick(rest)
            "longclick" -> if (words.size > 2 && words.last().toFloatOrNull() != null) Screen.longClick(words.dropLast(2).joinToString(" "), words[words.size - 2].toFloat(), words.last().toFloat()) else Screen.longClick(rest)
            "drag", "swipe" -> Screen.drag(words.dropLast(2).joinToString(" "), words[words.size - 2].toFloat(), words.last().toFloat(), hold = verb == "drag")
            "wait" -> Screen.settle(rest.toDoubleOrNull() ?: 2.0)
            "show" -> show(rest.ifBlank { "screen" })
            "other" -> other(rest.split(' ', limit = 3))
            "alarm" -> alarm()
            "notification" -> notification(rest)
            "network" -> if (rest == "off") network.cut() else network.restore(app)
            "deny" -> when (rest) {
                "notifications" -> shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
                "exact" -> ShadowAlarmManager.setCanScheduleExactAlarms(false)
                "fullscreen" -> shadowOf(app).denyPermissions("android.permission.USE_FULL_SCREEN_INTENT")
            }
            else -> error("étape inconnue : $verb")
        }
        if (verb != "wait" && verb != "show") Screen.settle(0.5)
    }

    /** Prints the texts of every window (the screen, then any dialog) and of the notifications, and writes their picture. */
    private fun show(name: String) {
        println("== screen ($name) ==")
        Screen.texts().forEachIndexed { index, texts ->
            if (index > 0) println("-- window ${index + 1} --")
            texts.forEach { println("  " + it.replace("\n", "\n  ")) }
        }
        for (shown in notifications()) {
            println("-- notification --")
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).mapNotNull { shown.extras.getCharSequence(it) }.forEach { println("  $it") }
            shown.actions.orEmpty().forEach { println("  [${it.title}]") }
        }
        val out = File(build, "screens/$name.png")
        Screen.picture(out)
        println("== picture: ${out.path}")
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The phone's finger on its notification shade: an action of a notification, or with no text the notification. */
    private fun notification(action: String) {
        val intent = if (action.isBlank()) notifications().firstOrNull()?.contentIntent
        else notifications().flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title.toString() == action }?.actionIntent
        (intent ?: error("aucune notification${if (action.isBlank()) "" else " avec « $action »"}")).send()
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
        val connection = URL(server + path).openConnection() as HttpURLConnection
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
        Screen.settle(maxOf(0L, next.triggerAtTime - System.currentTimeMillis()) / 1000.0)
        alarms.fireAlarm(next)
        Screen.settle(1.0)
    }

    companion object {
        private val build = File(System.getProperty("build.dir", "target"))
        private val phone = File(build, "phone")
        private var otherToken: String? = null
        // Started once for all the phases; -Dlorratro.vps points the app at another one instead.
        private val server by lazy {
            System.getProperty("lorratro.vps")
                ?: Vps(System.getProperty("vps.invitations", "BIENVENUE").split(',').toSet(), watchMillis = 3_000).address
        }
        private val network by lazy { Network(server) }

        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "phase {0}")
        fun phases(): List<Array<Any>> {
            val steps = System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
            val phases = mutableListOf(mutableListOf<String>())
            for (step in steps) if (step == "restart") phases += mutableListOf<String>() else phases.last() += step
            return phases.mapIndexed { index, list -> arrayOf(index, list) }
        }
    }
}
