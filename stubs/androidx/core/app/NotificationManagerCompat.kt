/*
 * Stand-in for androidx.core's NotificationManagerCompat, which no registry here serves: from and
 * notify, handed on to the platform NotificationManager.
 */
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val nm: NotificationManager) {
    fun notify(id: Int, notification: Notification) = nm.notify(id, notification)
    fun notify(tag: String?, id: Int, notification: Notification) = nm.notify(tag, id, notification)

    companion object {
        fun from(ctx: Context) = NotificationManagerCompat(
            ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        )
    }
}
