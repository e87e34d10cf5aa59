/*
 * Stand-in for androidx.core's ServiceCompat, which no registry here serves: startForeground,
 * handed on to Service.startForeground, with the type from API 29 as androidx does.
 */
package androidx.core.app

import android.app.Notification
import android.app.Service
import android.os.Build

object ServiceCompat {
    fun startForeground(service: Service, id: Int, notification: Notification, type: Int) {
        if (Build.VERSION.SDK_INT >= 29) {
            service.startForeground(id, notification, type)
        } else {
            service.startForeground(id, notification)
        }
    }
}
