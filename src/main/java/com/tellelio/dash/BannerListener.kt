package com.tellelio.dash

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.tellelio.dash.render.DashboardRenderer

/** Shows each notification another app posts as the dashboard's banner (once notification access is granted). */
class BannerListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Our own notifications are skipped, so the app's posts never show up as its own banner.
        if (sbn.packageName == packageName) return
        val extras = sbn.notification.extras
        // A notification without a title is ignored and the current banner stays; a missing text
        // only gives a null body.
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: return
        DashboardRenderer.bannerBody = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        DashboardRenderer.bannerTitle = title
    }
}
