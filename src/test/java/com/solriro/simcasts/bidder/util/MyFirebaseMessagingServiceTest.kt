/*
 * Tests the messaging service under Robolectric, using helpers that WebActivityTest shares. push
 * builds a RemoteMessage from a bundle, and startService stores the acme domain in the preferences
 * file the app reads before creating the service. postedChild picks the one non-summary
 * notification and clears the tray. The tests cover the channel and group summary, dropped auction
 * types, payloads with no type or url, the RECEIVE broadcast for other senders, and token logging.
 */
package com.solriro.simcasts.bidder.util

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.RemoteMessage
import com.solriro.simcasts.bidder.R
import com.solriro.simcasts.bidder.ui.web.WebActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Firebase's part: a message with a title and a body, from this sender, with these keys. */
fun push(from: String?, vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply {
    // A null from stays null in the bundle, which models a message with no sender.
    putString("from", from)
    (listOf("title" to "Title", "body" to "Body") + data).forEach { (key, value) -> putString(key, value) }
})

/** The service as the app creates it, for a user of domain "acme". */
fun startService(): MyFirebaseMessagingService {
    // commit writes synchronously, so the domain is saved before the service is built.
    RuntimeEnvironment.getApplication().getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        .edit().putString("domain", "acme").commit()
    return Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
}

fun notificationManager() = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!

/** The one notification posted that is not the group summary; clears them all for the next push. */
fun postedChild() = notificationManager().activeNotifications.map { it.notification }
    .single { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }.also { notificationManager().cancelAll() }

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val service = startService()
    private val notifications = shadowOf(notificationManager())

    @Test
    fun pushPostsNotificationAndGroupSummary() {
        service.onMessageReceived(push(null, "type" to "chat", "url" to "https://a.test/1"))

        val channel = notificationManager().getNotificationChannel("MESSAGE_CHANNEL_ID")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(Uri.parse("android.resource://${service.packageName}/${R.raw.chat_msg}"), channel.sound)
        assertEquals(2, notifications.size())
        // 2222 is the id under which the summary is expected.
        val summary = notifications.getNotification(2222)
        assertEquals("Marketplace Message", summary.extras.getString(Notification.EXTRA_SUMMARY_TEXT))
        assertEquals("MESSAGE_CHANNEL_ID", summary.group)
        val child = postedChild()
        assertEquals("Title", child.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Body", child.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(service.getColor(R.color.icon_color), child.color)
        assertEquals("MESSAGE_CHANNEL_ID", child.group)
    }

    @Test
    fun auctionTypesPostNothing() {
        for (type in listOf("auction_created", "auction_stopped", "auction_bid_added")) {
            service.onMessageReceived(push(null, "type" to type, "url" to "https://a.test/1"))
        }
        // None of the three auction types may post a child or a summary.
        assertEquals(0, notifications.size())
    }

    @Test
    fun payloadWithoutTypeIsShownAndWithoutUrlOpensNoLink() {
        service.onMessageReceived(push(null, "url" to "https://a.test/1"))
        // Clears the first notification so the next single lookup sees only the second.
        postedChild()
        // A notification-style message built only from gcm.n keys, with no type or url; its title
        // must still reach the posted notification.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.title", "Sold") }))
        assertEquals("Sold", postedChild().extras.getString(Notification.EXTRA_TITLE))

        service.onMessageReceived(push(null, "type" to "auction_created"))
        val intent = shadowOf(postedChild().contentIntent).savedIntent
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        // Without a url this auction type is expected to post, and its intent targets WebActivity
        // with no link or FROM_NOTIFY extras, so openLink loads nothing.
        assertFalse(intent.hasExtra("link") || intent.hasExtra(WebActivity.FROM_NOTIFY))
    }

    @Test
    fun otherSendersAloneTriggerReceiveBroadcast() {
        val messages = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(service).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                messages += intent.getStringExtra(WebActivity.MESSAGE)
            }
        }, IntentFilter(WebActivity.RECEIVE))

        // Neither the user's own marketplace topic nor a missing sender may broadcast.
        service.onMessageReceived(push("/topics/acme_marketplace"))
        service.onMessageReceived(push(null))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(messages.isEmpty())
        service.onMessageReceived(push("/topics/other_marketplace"))
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one broadcast, from the other topic, carrying an empty string as its message.
        assertEquals(listOf(""), messages)
    }

    @Test
    fun newTokenIsLogged() {
        service.onNewToken("token-1")
        // Expects the token in an error-level log entry with this exact text.
        assertTrue(ShadowLog.getLogs().any { it.type == Log.ERROR && it.msg == "onNewToken token-1" })
    }
}
