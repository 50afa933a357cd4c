/*
 * Feeds data-only pushes to BrivenoMessagingService and checks that a "crm_update" push posts a
 * notification only after POST_NOTIFICATIONS is granted, that a "chat" push posts nothing, and
 * that the notification uses the "crm-updates" channel, shows its text and opens MainActivity.
 */
package com.briveno.crm

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Each push sets up a new service instance and passes it a message whose only data entry is
     * "type".
     */
    private fun push(type: String) = Robolectric.setupService(BrivenoMessagingService::class.java)
        .onMessageReceived(RemoteMessage.Builder("x").addData("type", type).build())

    @Test fun crmUpdateNotifiesOnlyWithPermission() {
        push("crm_update")
        assertTrue(manager.activeNotifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("chat")
        assertTrue(manager.activeNotifications.isEmpty())
        push("crm_update")
        val shown = manager.activeNotifications.single()
        assertEquals("crm-updates", shown.notification.channelId)
        assertEquals("Open CRM to check updates", shown.notification.extras.getString("android.text"))
        assertEquals(MainActivity::class.java.name, shadowOf(shown.notification.contentIntent).savedIntent.component?.className)
    }
}
