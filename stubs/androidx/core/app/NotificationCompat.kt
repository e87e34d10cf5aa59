/*
 * Stand-in for androidx.core's NotificationCompat, which no registry here serves: only the members
 * that NotifyService calls, each handed on to android.app.Notification.Builder, so what it builds
 * is a real platform notification.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_MIN = -2
    const val PRIORITY_HIGH = 1
    const val PRIORITY_MAX = 2
    const val CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE
    const val CATEGORY_CALL = Notification.CATEGORY_CALL

    class BigTextStyle {
        internal val style = Notification.BigTextStyle()
        fun bigText(text: CharSequence?) = apply { style.bigText(text) }
    }

    @Suppress("DEPRECATION")
    class Builder(ctx: Context, channelId: String) {
        /**
         * Notification.Builder with a channel id needs API 26, unlike androidx's
         * NotificationCompat.Builder, which also works on older levels.
         */
        private val b = Notification.Builder(ctx, channelId)
        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setColor(argb: Int) = apply { b.setColor(argb) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setPriority(priority: Int) = apply { b.setPriority(priority) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setShowWhen(show: Boolean) = apply { b.setShowWhen(show) }
        fun setContentIntent(pi: PendingIntent?) = apply { b.setContentIntent(pi) }
        fun setStyle(style: BigTextStyle) = apply { b.setStyle(style.style) }
        fun setCategory(category: String?) = apply { b.setCategory(category) }
        fun setAutoCancel(auto: Boolean) = apply { b.setAutoCancel(auto) }
        fun setTimeoutAfter(ms: Long) = apply { b.setTimeoutAfter(ms) }
        fun setFullScreenIntent(pi: PendingIntent?, highPriority: Boolean) =
            apply { b.setFullScreenIntent(pi, highPriority) }
        fun build(): Notification = b.build()
    }
}
