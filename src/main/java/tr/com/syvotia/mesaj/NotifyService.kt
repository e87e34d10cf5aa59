/*
 * Runs a foreground service that polls a server over HTTP and turns new messages and incoming
 * calls into notifications while the app is not visible. onStartCommand promotes the service to
 * the foreground and starts a single daemon worker thread, guarded by the shared running flag. The
 * worker calls poll with a "since" cursor kept in the "nm" preferences, saves the cursor the
 * server returns, and passes items to showMessage and a call to showCall. The companion's start
 * and stop record "bg_on" in the same preferences, and stop also resets the cursor; a 401 from
 * poll leads to stop.
 */
package tr.com.syvotia.mesaj

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Uygulama kullanılmazken mesaj bildirimlerinin gelebilmesi için
 * arka planda çalışan bir ön plan servisi.
 *
 * Sunucuyu arka planda 12 sn, uygulama görünürken 20 sn aralıklarla yoklar;
 * uygulama görünürken bildirim göstermez.
 */
class NotifyService : Service() {

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before anything is posted on API 26+, and recreating an existing
        // channel keeps the user's settings, so calling this on every create does no harm.
        createChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val open = Intent(this, MainActivity::class.java)
        // This opens MainActivity with no extras, unlike openIntent, which carries a conversation
        // id.
        val openPi = PendingIntent.getActivity(
            this, 0, open, PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(this, CHANNEL_BG)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF22E27A.toInt())
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Yeni mesajlar için bağlı")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(openPi)
            .build()
        try {
            // From API 34 a foreground service type must be given explicitly; older versions get
            // 0.
            val type = if (Build.VERSION.SDK_INT >= 34) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
            } else {
                0
            }
            // If the promotion throws, the catch stops the service and returns START_NOT_STICKY so
            // the system does not recreate it.
            ServiceCompat.startForeground(this, FG_ID, notif, type)
        } catch (e: Exception) {
            // Ön plana geçilemezse servisi durdur.
            stopSelf()
            return START_NOT_STICKY
        }
        // onStartCommand runs again on every start call, and running lives in the companion, so
        // this check keeps one worker per process.
        if (!running) {
            running = true
            worker = Thread { loop() }.apply { isDaemon = true; start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Clearing running ends the loop at its next check, and the interrupt wakes it from sleep
        // so it returns through the InterruptedException branch.
        running = false
        worker?.interrupt()
        super.onDestroy()
    }

    private var worker: Thread? = null

    private fun loop() {
        val prefs = getSharedPreferences("nm", Context.MODE_PRIVATE)
        // Counts consecutive failed passes and is reset after any successful poll.
        var backoffStrikes = 0
        while (running) {
            try {
                val since = prefs.getLong("since", 0L)
                val res = poll(since)
                // poll returns null only for HTTP 401; stop clears the preferences and stops the
                // service, and onDestroy then clears running.
                if (res == null) { // 401: oturum yok → servisi durdur
                    stop(this)
                    return
                }
                backoffStrikes = 0
                // If the response has no "since", the old cursor is kept, so the same range is
                // asked for again.
                prefs.edit().putLong("since", res.optLong("since", since)).apply()

                // The cursor has already advanced, so items that arrive while the app is visible
                // are never shown later.
                if (!appVisible) {
                    val items = res.optJSONArray("items")
                    if (items != null) {
                        for (i in 0 until items.length()) {
                            val item = items.getJSONObject(i)
                            // conv is also the notification id under the "messages" tag, so a newer
                            // message in the same conversation replaces the earlier one and none
                            // replaces the service's own; a missing conv gives 0.
                            showMessage(item.optString("title"), item.optString("body"), item.optInt("conv"))
                        }
                    }
                }
                val call = res.optJSONObject("call")
                // Storing the last call id means a call reported by several polls notifies only
                // once; a call with no id reads as 0, which matches the default and is not shown.
                if (call != null && !appVisible &&
                    prefs.getLong("last_call", 0) != call.optLong("id")) {
                    prefs.edit().putLong("last_call", call.optLong("id")).apply()
                    showCall(call.optString("title"), call.optString("body"), call.optInt("conv"))
                }
                // Uygulama görünürken daha seyrek yokla.
                Thread.sleep(if (appVisible) 20_000 else 12_000)
            } catch (e: InterruptedException) {
                return
            } catch (e: Exception) {
                // Hata: artan bekleme süresiyle yeniden dene.
                backoffStrikes += 1
                try {
                    // Waits 12 s times (strikes + 1), capped at 120 s: one failure gives 24 s, two
                    // give 36 s, and from nine on it stays at 120 s.
                    Thread.sleep(minOf(120_000L, 12_000L * (backoffStrikes + 1)))
                } catch (ie: InterruptedException) {
                    return
                }
            }
        }
    }

    /** Yanıtı döner; oturum yoksa null; aktarım hatasında exception. */
    private fun poll(since: Long): JSONObject? {
        val conn = URL("${BuildConfig.API_URL}api.php?action=notify_poll&since=$since")
            .openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("User-Agent", "NovaMesajAndroid/3.0.0 (service)")
            // Sends the WebView cookie jar's cookies, so this request uses the same session as the
            // web content.
            val cookie = android.webkit.CookieManager.getInstance().getCookie(BuildConfig.API_URL)
            if (cookie != null) conn.setRequestProperty("Cookie", cookie)
            // Reading responseCode performs the request; the headers and body below come from this
            // response.
            val code = conn.responseCode
            // api.php oturum yenilediyse yeni çerez gelebilir; kalıcı tut.
            conn.headerFields["Set-Cookie"]?.forEach { c ->
                android.webkit.CookieManager.getInstance().setCookie(BuildConfig.API_URL, c)
            }
            // Writes the cookie store to disk so that refreshed cookies survive a process restart.
            android.webkit.CookieManager.getInstance().flush()
            return when (code) {
                HttpURLConnection.HTTP_UNAUTHORIZED -> null
                HttpURLConnection.HTTP_OK -> {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    JSONObject(body)
                }
                else -> throw IllegalStateException("HTTP $code")
            }
        } finally {
            // Runs on every path, including the thrown non-200 case.
            conn.disconnect()
        }
    }

    /**
     * Before API 33 posting notifications needs no runtime permission.
     */
    private fun canNotify(): Boolean = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * req is the PendingIntent request code; intents that differ only in extras would match one
     * PendingIntent, so distinct codes keep one per target, and FLAG_UPDATE_CURRENT refreshes the
     * extras of a match.
     */
    private fun openIntent(conv: Int, req: Int): PendingIntent {
        val i = Intent(this, MainActivity::class.java).apply {
            putExtra("conv", conv)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(this, req, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun showMessage(title: String, body: String, conv: Int) {
        if (!canNotify()) return
        val notif = NotificationCompat.Builder(this, "messages")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF22E27A.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(openIntent(conv, conv))
            .build()
        // Without permission the notification is dropped silently.
        try { NotificationManagerCompat.from(this).notify("messages", conv, notif) } catch (e: SecurityException) {}
    }

    private fun showCall(title: String, body: String, conv: Int) {
        if (!canNotify()) return
        val notif = NotificationCompat.Builder(this, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF22E27A.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setTimeoutAfter(40_000)
            .setContentIntent(openIntent(conv, 900_000 + conv))
            .setFullScreenIntent(openIntent(conv, 800_000 + conv), true)
            .build()
        // A fixed id keeps only one call notification on screen; a new call replaces the previous
        // one.
        try { NotificationManagerCompat.from(this).notify(CALL_ID, notif) } catch (e: SecurityException) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_BG = "background"
        const val CHANNEL_CALLS = "calls"
        private const val FG_ID = 1
        /**
         * Chosen far above typical conv values, so call and message notifications do not overwrite
         * each other.
         */
        private const val CALL_ID = 2_000_000_000

        /**
         * Volatile because the main thread writes it and the worker thread reads it.
         */
        @Volatile private var running = false
        /**
         * The worker reads this on each pass to decide whether to notify and how long to sleep.
         */
        @Volatile var appVisible = false

        fun start(ctx: Context) {
            // bg_on is written before the start attempt, and a failed start is ignored, so it
            // stays true even when no service runs.
            ctx.getSharedPreferences("nm", Context.MODE_PRIVATE)
                .edit().putBoolean("bg_on", true).apply()
            try {
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, NotifyService::class.java)
                )
            } catch (e: Exception) {
                // Servis başlatılamazsa yok say.
            }
        }

        fun stop(ctx: Context) {
            ctx.getSharedPreferences("nm", Context.MODE_PRIVATE).edit()
                .putBoolean("bg_on", false).putLong("since", 0L).apply()
            ctx.stopService(Intent(ctx, NotifyService::class.java))
        }
    }
}

/** Bildirim kanallarını oluşturur. */
fun createChannels(ctx: Context) {
    if (Build.VERSION.SDK_INT < 26) return
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Mesajlar: yüksek önem, titreşimli.
    nm.createNotificationChannel(
        NotificationChannel(
            "messages",
            ctx.getString(R.string.channel_messages),
            NotificationManager.IMPORTANCE_HIGH
        ).apply { enableVibration(true) }
    )
    // Aramalar: yüksek önem, titreşim deseni, kilit ekranında görünür.
    nm.createNotificationChannel(
        NotificationChannel(
            NotifyService.CHANNEL_CALLS, "Gelen aramalar", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableVibration(true)
            // Alternates off and on durations in milliseconds: start at once, then three 600 ms
            // pulses with 300 ms gaps.
            vibrationPattern = longArrayOf(0, 600, 300, 600, 300, 600)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }
    )
    // Sessiz temel kanal (hep açık servisin ön plan bildirimi).
    nm.createNotificationChannel(
        NotificationChannel(
            NotifyService.CHANNEL_BG, "Arka plan bağlantısı",
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Uygulama kapalıyken mesajları almak için gerekli. " +
                "Bu bildirimi kanal ayarlarından gizleyebilirsiniz."
            // The always-on service notification adds no launcher badge.
            setShowBadge(false)
        }
    )
}
