/*
 * Drives the app through Play and a Robolectric-built Link service, then checks the results on the
 * test server through Play.party and in shadowed system services such as notifications, alarms,
 * location, audio and packages. The find, ring and sealed tests cover locating the phone, ringing
 * it and the sealed error answers. The relay test covers texts passed to the messages package, and
 * beat covers the alarm set when calls are turned on and a sign-in ask notification. The wanted
 * and texts tests call Link.wanted and the Texts helpers directly. After every test, stop destroys
 * any built service and then closes Play.
 */
package io.selvetec.app

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.Signature
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import io.selvetec.core.Account
import io.selvetec.core.Accounts
import io.selvetec.core.Core
import io.selvetec.core.Keep
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Top-level so PeopleTest signs in and names its contacts account with the same address.
 */
const val ADA = "ada@quillmere.example"

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Lazy, so Play is first built inside a test body, where the compose rule is already applied.
     */
    private val play by lazy { Play(compose) }
    private val app get() = play.app
    /**
     * Stays null until link() runs, so stop only destroys a service that a test actually built.
     */
    private var link: ServiceController<Link>? = null

    @After fun stop() { link?.destroy(); play.close() }

    /**
     * create() alone runs onCreate; start = false leaves the service created but not started, so
     * beat can wake it through its alarm instead.
     */
    private fun link(start: Boolean = true) {
        link = Robolectric.buildService(Link::class.java).create().also { if (start) it.startCommand(0, 0) }
    }

    /**
     * The body string is parsed into a JSONObject before Play.party sees it; a null body stays
     * null.
     */
    private fun json(method: String, path: String, body: String? = null) = Play.party(method, path, body?.let(::JSONObject))

    /**
     * Signs in, sets up the keys, confirms with the finger, turns Find my phone on and confirms
     * again, then waits until Find holds a slot.
     */
    private fun finding() {
        play.start().signIn(ADA)
        play.type("Password", "lovelace-1843")
        play.type("Code from your authenticator", "123456")
        play.type("Recovery key", "ADA7-Q2M4-K9XR-PL3W")
        play.tap("Set up")
        play.finger()
        play.flip("Find my phone")
        play.finger()
        play.until("Find my phone on") { Find.slot(app) != null }
    }

    /** The user's answer to the location ask that is showing. */
    private fun place(yes: Boolean) {
        // Takes started-for-result activities one by one until the permission request shows up;
        // first throws if the queue runs out without one.
        val ask = generateSequence { shadowOf(play.activity).nextStartedActivityForResult?.intent }
            .first { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        val names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Grants on the shadow before delivering the result, so the app's own check after the
        // result agrees with the answer.
        if (yes) shadowOf(app).grantPermissions(*names)
        // The results array has one entry per asked name, all granted or all denied.
        shadowOf(play.activity).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (yes) PERMISSION_GRANTED else PERMISSION_DENIED }))
        // Lets the app handle the result before the test goes on.
        play.idle()
    }

    /**
     * Null when notification id was never posted or has since been cancelled.
     */
    private fun note(id: Int): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    @Test fun find() { // 12
        finding()
        // single() also asserts that setup left exactly one saved account.
        assertEquals(Accounts.list(app).single().slot, Find.slot(app))
        assertTrue(Keep.get(app, "find.public")!!.contains("PGP PUBLIC KEY"))
        // Turning Find on must have started the Link service.
        assertEquals(Link::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        link()
        // Capacity 57 should come back in every locate answer, refused or not.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57)
        fun locate(): JSONObject {
            // Posts a locate request as the server would, polls GET /find until the phone has
            // answered, and parses the answer's text field as JSON.
            val id = json("POST", "/find", """{"email":"$ADA","what":"locate"}""").getString("id")
            var r = JSONObject()
            play.until("the phone's answer") { r = json("GET", "/find?id=$id"); r.getBoolean("answered") }
            return JSONObject(r.getString("text"))
        }
        // Without location permission, the answer is an error that still reports the battery.
        val refused = locate()
        assertTrue(refused.getString("error").contains("may not use its location"))
        assertEquals(57, refused.getInt("battery"))
        // Denies the first ask, then the Allow location button raises two more asks, and both are
        // granted before the button goes away.
        place(false)
        play.tap("Allow location")
        place(true)
        place(true)
        play.until("Allow location gone") { !play.shows("Allow location") }
        // A GPS fix is injected, stamped with the current elapsed realtime.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(GPS_PROVIDER).apply {
            latitude = 51.5; longitude = -0.12; accuracy = 12.7f; time = 1_700_000_000_000
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val at = locate()
        // The 12.7 m accuracy comes back as within 12, and fixed is the fix's own time, not the
        // time of the answer.
        assertEquals(listOf(51.5, -0.12, 12, 1_700_000_000_000, 57),
            listOf(at.getDouble("lat"), at.getDouble("lon"), at.getInt("within"), at.getLong("fixed"), at.getInt("battery")))
        // Turning Find off clears both the slot and the stored public key.
        play.flip("Find my phone")
        assertNull(Find.slot(app))
        assertNull(Keep.get(app, "find.public"))
    }

    @Test fun ring() { // 19
        finding()
        link()
        json("POST", "/find", """{"email":"$ADA","what":"ring"}""")
        play.until("Here I am") { note(3)?.extras?.getString(Notification.EXTRA_TITLE) == "Here I am" }
        val audio = app.getSystemService(AudioManager::class.java)
        // While ringing, the alarm stream is at its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        // Sending the notification's content intent stops the ring, so notification 3 goes away.
        note(3)!!.contentIntent.send()
        play.until("FindStop") { note(3) == null }
        // Rung directly, it times out on its own: at 119 s of main-looper time notification 3
        // still shows, and at 120 s it is gone.
        Find.ring(app)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119))
        assertTrue(note(3) != null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(note(3))
    }

    @Test fun relay() { // 14
        // This app and the Texts.MESSAGES package get the same signature, and the messages package
        // is recorded with READ_SMS and SEND_SMS granted.
        val sig = arrayOf(Signature("5e1f"))
        val packages = shadowOf(app.packageManager)
        packages.getInternalMutablePackageInfo(app.packageName).signatures = sig
        packages.installPackage(PackageInfo().apply {
            packageName = Texts.MESSAGES; signatures = sig
            requestedPermissions = arrayOf(READ_SMS, SEND_SMS)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
        play.start().signIn(ADA)
        play.flip("Texts through this phone")
        play.until("the relay on") { Texts.slot(app) != null }
        link()
        // said() lists what the phone has reported to the server, each entry a JSON string.
        fun said() = json("GET", "/relay?email=$ADA").getJSONArray("said").let { s -> (0 until s.length()).map { JSONObject(s.getString(it)) } }
        fun send(cid: String) = json("POST", "/relay", """{"email":"$ADA","command":{"cid":"$cid","to":"+441234","text":"hi"}}""")
        // The first report after the relay starts is a ready.
        play.until("ready") { said().size == 1 }
        assertEquals("ready", said()[0].getString("kind"))
        // c0 is sent twice, and the repeat is not broadcast again, so c0 through c29 make 30
        // broadcasts and c30, the 31st distinct command, is refused with a reason.
        send("c0")
        for (i in 0..30) send("c$i")
        play.until("the 31st refused") { said().size == 2 }
        // Commands reach the messages app as broadcasts with action MESSAGES.COMMAND, addressed to
        // that package.
        val sent = shadowOf(app).broadcastIntents.filter { it.action == "${Texts.MESSAGES}.COMMAND" }
        assertEquals((0..29).map { "c$it" }, sent.map { JSONObject(it.getStringExtra("command")!!).getString("cid") })
        assertEquals(Texts.MESSAGES, sent[0].`package`)
        assertEquals(listOf("c30", false), said()[1].let { listOf(it.getString("cid"), it.getBoolean("ok")) })
        assertTrue(said()[1].getString("why").contains("as many texts"))
        // With the messages package gone, the next command is answered with a reason naming it
        // missing.
        packages.deletePackage(Texts.MESSAGES)
        send("c31")
        play.until("missing") { said().size == 3 }
        assertTrue(said()[2].getString("why").contains("missing"))
        play.flip("Texts through this phone")
        play.until("the relay off") { Texts.slot(app) == null }
        assertFalse(json("GET", "/relay?email=$ADA").getBoolean("on"))
    }

    @Test fun beat() { // 18
        // Bo signs in first and Ada is added as a second account.
        play.start().signIn("bo@quillmere.example").signIn(ADA, "Add another account")
        val ada = Accounts.list(app).first { it.email == ADA }.slot
        // No account uses the link yet, so it is not wanted.
        assertFalse(Link.wanted(app))
        val before = SystemClock.elapsedRealtime()
        play.flip("Take FaceCalls on this phone")
        val after = SystemClock.elapsedRealtime()
        assertEquals(Link::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The next alarm is due 9 minutes after the flip, so triggerAtTime minus 540000 ms must
        // fall between the times read before and after it.
        val beat = alarms.peekNextScheduledAlarm()!!.triggerAtTime - 9 * 60_000
        assertTrue("set at $beat, flipped between $before and $after", beat in before..after)
        // The service is only created here; sending the alarm's PendingIntent is what wakes it.
        link(start = false)
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        // A sign-in ask from the server shows up as notification 2, titled with the asking
        // device's name.
        json("POST", "/ask", """{"email":"$ADA","name":"Study desktop"}""")
        play.until("the sign-in ask") { note(2) != null }
        assertEquals("Study desktop asks to sign in", note(2)!!.extras.getString(Notification.EXTRA_TITLE))
        // Switching to bo and then opening the notification's intent makes Ada current again, so
        // the intent carries Ada's account.
        play.tap("bo@quillmere.example")
        play.screen.newIntent(shadowOf(note(2)!!.contentIntent).savedIntent)
        play.idle()
        assertEquals(ada, Accounts.current(app))
        // Turning calls off again stops the Link service.
        play.flip("Take FaceCalls on this phone")
        assertEquals(Link::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun wanted() { // Link.wanted: only an account on the phone that uses the link
        // Find being on for slot s1 is not enough until an account with slot s1 is saved.
        Find.on(app, "s1", "key")
        assertFalse(Link.wanted(app))
        Accounts.save(app, listOf(Account("s1", ADA)))
        assertTrue(Link.wanted(app))
        Find.off(app)
        assertFalse(Link.wanted(app))
        // Each of these keys set to s1 makes the link wanted on its own; putting null clears it
        // before the next one.
        for (on in listOf("s1.phone", "calls.slot")) {
            Keep.put(app, on, "s1")
            assertTrue(Link.wanted(app))
            Keep.put(app, on, null)
        }
        Texts.on(app, "s1", "key")
        assertTrue(Link.wanted(app))
    }

    @Test fun texts() { // Texts.fresh once, first within its memory, room by the sliding hour
        Texts.on(app, "s1", "key")
        // fresh is true only once after the relay turns on, and first is true only the first time
        // an id is seen.
        assertEquals(listOf(true, false), listOf(Texts.fresh(app), Texts.fresh(app)))
        assertEquals(listOf(true, false), listOf(Texts.first(app, "a"), Texts.first(app, "a")))
        // After SEEN_MAX other ids, a has dropped out of the memory and counts as first again.
        for (i in 1..SEEN_MAX) Texts.first(app, "x$i")
        assertTrue(Texts.first(app, "a"))
        // HOUR_MAX texts stamped 1000 ms onward fill the hour, so 2000 is refused.
        for (i in 0 until HOUR_MAX) assertTrue(Texts.room(app, 1000L + i))
        assertFalse(Texts.room(app, 2000))
        // At 3601000 ms, one hour after the first stamp at 1000, one slot has slid free, and it is
        // used at once.
        assertTrue(Texts.room(app, 3_601_000))
        assertFalse(Texts.room(app, 3_601_000))
        // Turning the relay off forgets both the seen ids and the hour's texts.
        Texts.off(app)
        assertTrue(Texts.first(app, "a"))
        assertTrue(Texts.room(app, 3_601_000))
    }

    @Test fun sealed() { // Find's answers: nothing without a key, else sealed errors when it cannot say where
        var got: String? = "none"
        // got starts non-null, so the null seen afterwards shows that the callback gave null when
        // no key is set.
        Find.locate(app) { got = it }
        assertNull(got)
        val mk = "awnhMUUthYVyqmMTraS1etxeid35TCTpo6JNXSf4J8w="
        // Core makes a public and secret pair from mk; Find seals its answers to the public half.
        val mail = Core.ask("mail.make", "mk" to mk)
        Find.on(app, "s1", mail.getString("public"))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        val places = shadowOf(app.getSystemService(LocationManager::class.java))
        fun error(): String {
            got = null
            Find.locate(app) { got = it }
            // Advances the main looper by 40 s before opening whatever the callback received.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
            // The sealed answer is opened with the secret half, and its text holds a JSON object
            // with an error field.
            return JSONObject(Core.ask("pgp.open", "mk" to mk, "secret" to mail.getString("secret"), "sealed" to got)
                .getString("text")).getString("error")
        }
        // With both providers off, the error says location is off.
        places.setProviderEnabled(GPS_PROVIDER, false)
        places.setProviderEnabled(NETWORK_PROVIDER, false)
        assertEquals("Location is turned off on the phone.", error())
        // With network on but no fix injected, the error says the phone could not tell where it
        // is.
        places.setProviderEnabled(NETWORK_PROVIDER, true)
        assertTrue(error().startsWith("The phone could not work out where it is."))
    }
}
