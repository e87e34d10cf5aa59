/*
 * Runs MainActivity and NotifyService under Robolectric against the local HTTP server from
 * stubs/server, which rereads one temp JSON file on every poll. Each test rewrites that file with
 * write or msg to change what the next poll returns, then checks NotifyService's work through the
 * shadow NotificationManager and the "nm" SharedPreferences. The service runs without the test
 * driving it, so the tests wait with waitFor, and @After destroys any service a test started.
 */
package tr.com.syvotia.mesaj

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.server.serve
import java.io.File

/** Drives MainActivity and NotifyService against the stand-in server in stubs/server. */
@RunWith(RobolectricTestRunner::class)
class NotifyServiceTest {
    companion object {
        val data: File = File.createTempFile("mesaj", ".json")
        /**
         * Port 0 lets the system pick a free port, which address.port reads back into the
         * mesaj.api URL.
         */
        init {
            data.writeText("{}")
            // Must be set before BuildConfig is first read.
            System.setProperty("mesaj.api", "http://127.0.0.1:${serve(0, data).address.port}/")
        }
        /**
         * The id the call notification is looked up by in callIsShownOncePerId.
         */
        const val CALL_ID = 2_000_000_000
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("nm", Context.MODE_PRIVATE)
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val nm = shadowOf(manager)
    /**
     * Left null by tests that never start the service, so stopService destroys only what was
     * created.
     */
    private var service: ServiceController<NotifyService>? = null

    @After fun stopService() { service?.destroy() }

    /**
     * The body is the title plus "!". Tests look a message up by its conv, with the tag "messages"
     * as the notification id.
     */
    private fun msg(title: String, conv: Int) = """{"title":"$title","body":"$title!","conv":$conv}"""

    /**
     * The cookie defaults to "sid=t", the value startService gives the WebView, so the server
     * accepts the poll. Any other value gets 401. calls is raw JSON placed inside the brackets.
     */
    private fun write(messages: List<String>, calls: String = "", cookie: String = "sid=t") =
        data.writeText("""{"cookie":"$cookie","messages":[${messages.joinToString(",")}],"calls":[$calls]}""")

    private fun startService() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CookieManager.getInstance().setCookie(BuildConfig.API_URL, "sid=t")
        // startCommand(0, 1) passes flags 0 and start id 1.
        service = Robolectric.buildService(NotifyService::class.java).create().startCommand(0, 1)
    }

    /**
     * Rechecks every 100 ms and fails with "timed out" once the deadline passes. For example,
     * waitFor(5) makes about 50 checks.
     */
    private fun waitFor(seconds: Int, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(100)
        }
    }

    private fun posted(channel: String) =
        nm.allNotifications.filter { it.channelId == channel }.map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * MainActivity's content view is its WebView, so it is the first child of
     * android.R.id.content.
     */
    private fun webOf(a: MainActivity) =
        shadowOf(a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)

    @Test fun launchLoadsAppAsksPermissionStartsServiceAndTracksVisibility() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(BuildConfig.APP_URL, webOf(c.get()).lastLoadedUrl)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(c.get()).lastRequestedPermission.requestedPermissions)
        assertEquals(NotifyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(prefs.getBoolean("bg_on", false))
        assertTrue(NotifyService.appVisible)
        c.pause()
        assertFalse(NotifyService.appVisible)
    }

    @Test fun createMakesTheThreeChannels() {
        service = Robolectric.buildService(NotifyService::class.java).create()
        val channels = nm.notificationChannels.associate { it.id to (it.name.toString() to it.importance) }
        assertEquals(app.getString(R.string.channel_messages) to NotificationManager.IMPORTANCE_HIGH, channels["messages"])
        assertEquals("Gelen aramalar" to NotificationManager.IMPORTANCE_HIGH, channels[NotifyService.CHANNEL_CALLS])
        assertEquals("Arka plan bağlantısı" to NotificationManager.IMPORTANCE_MIN, channels[NotifyService.CHANNEL_BG])
    }

    @Test fun messagesAfterSinceAreNotifiedByConvOnlyWhileHidden() {
        NotifyService.appVisible = false
        write(listOf(msg("a", 1), msg("b", 4)))
        startService()
        // The server's since is the message count, 2 here. The three notifications are the
        // background one plus one for each message.
        waitFor(5) { prefs.getLong("since", 0) == 2L && nm.size() >= 3 }
        assertEquals(NotifyService.CHANNEL_BG, nm.getNotification(1).channelId)
        assertEquals("a", nm.getNotification("messages", 1).extras.getString(Notification.EXTRA_TITLE))
        assertEquals("b", nm.getNotification("messages", 4).extras.getString(Notification.EXTRA_TITLE))
        assertEquals(setOf("a", "b"), posted("messages").toSet())
        NotifyService.appVisible = true
        write(listOf(msg("a", 1), msg("b", 4), msg("c", 5)))
        waitFor(20) { prefs.getLong("since", 0) == 3L }
        // Gives a late notification for conv 5 time to appear before its absence is checked.
        Thread.sleep(300)
        assertNull(nm.getNotification("messages", 5))
    }

    @Test fun callIsShownOncePerId() {
        NotifyService.appVisible = false
        val call = """{"id":9,"title":"Arayan","body":"arıyor","conv":3}"""
        write(emptyList(), call)
        startService()
        waitFor(5) { nm.getNotification(CALL_ID) != null }
        assertEquals(Notification.CATEGORY_CALL, nm.getNotification(CALL_ID).category)
        assertEquals(9L, prefs.getLong("last_call", 0))
        // Clearing all notifications means a reposted call would show again under CALL_ID.
        manager.cancelAll()
        write(listOf(msg("a", 3)), call)
        // The poll that brings message 3 also returns call 9 again, so no notification under
        // CALL_ID proves the call is shown only once per id.
        waitFor(20) { nm.getNotification("messages", 3) != null }
        assertNull(nm.getNotification(CALL_ID))
    }

    @Test fun unauthorizedStopsTheService() {
        prefs.edit().putBoolean("bg_on", true).putLong("since", 5).apply()
        // This cookie differs from the "sid=t" set in startService, so every poll gets 401.
        write(listOf(msg("a", 3)), cookie = "sid=expired")
        startService()
        waitFor(5) { !prefs.getBoolean("bg_on", true) }
        assertEquals(0L, prefs.getLong("since", -1))
        assertEquals(NotifyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun serverErrorIsRetriedAfterBackOff() {
        NotifyService.appVisible = false
        // Malformed JSON makes the server answer 500 until the file is fixed 2 s later.
        data.writeText("{")
        val t0 = System.currentTimeMillis()
        startService()
        Thread.sleep(2000)
        write(listOf(msg("a", 3)))
        waitFor(40) { nm.getNotification("messages", 3) != null }
        // The message must arrive at least 23 s after the start, so the first retry must wait at
        // least that long.
        assertTrue(System.currentTimeMillis() - t0 >= 23_000)
    }

    @Test fun tappingAMessageOpensItsConversation() {
        // Pausing and stopping the activity sets appVisible to false, so the message is notified.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        write(listOf(msg("a", 3)))
        startService()
        waitFor(5) { nm.getNotification("messages", 3) != null }
        val tap = shadowOf(nm.getNotification("messages", 3).contentIntent).savedIntent
        c.newIntent(tap).restart().resume()
        assertEquals(BuildConfig.APP_URL + "?conv=3", webOf(c.get()).lastLoadedUrl)
    }
}
