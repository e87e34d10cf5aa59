/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves: checkSelfPermission
 * and startForegroundService, handed on to the platform Context.
 */
package androidx.core.content

import android.content.Context
import android.content.Intent
import android.os.Process

object ContextCompat {
    fun checkSelfPermission(ctx: Context, permission: String): Int =
        ctx.checkPermission(permission, Process.myPid(), Process.myUid())

    fun startForegroundService(ctx: Context, intent: Intent) {
        ctx.startForegroundService(intent)
    }
}
