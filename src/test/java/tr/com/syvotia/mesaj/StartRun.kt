package tr.com.syvotia.mesaj

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.webkit.CookieManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android would, for the README's start command; it needs the stand-in server
 * (stubs/server) running and -Dmesaj.api pointing at it, so the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The user allows notifications when MainActivity asks.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The web app's sign-in leaves the session cookie.
        CookieManager.getInstance().setCookie(BuildConfig.API_URL, System.getProperty("mesaj.cookie", "sid=demo"))
        val service = Robolectric.buildService(NotifyService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        activity.pause().stop()
        Thread.sleep(3000)
        for (n in app.getSystemService(NotificationManager::class.java)!!.activeNotifications) {
            val e = n.notification.extras
            println("${n.notification.channelId} ${n.id}: ${e.getString(Notification.EXTRA_TITLE)} - ${e.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        println("nm: " + app.getSharedPreferences("nm", Context.MODE_PRIVATE).all)
        service.destroy()
    }
}
