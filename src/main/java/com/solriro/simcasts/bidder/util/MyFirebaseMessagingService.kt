/*
 * Turns Firebase Cloud Messaging pushes into local broadcasts and grouped system notifications
 * that open WebActivity. onCreate injects the preferences helper before the base setup because
 * onMessageReceived reads the current user's domain from it. For each message, a sender outside
 * the user's marketplace topic first triggers an empty RECEIVE broadcast. The data payload then
 * decides whether initNotificationManager posts a notification. Each post is followed by a
 * fixed-id group summary that gathers all posts under one group.
 */
package com.solriro.simcasts.bidder.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.solriro.simcasts.bidder.R
import com.solriro.simcasts.bidder.data.preferences.AppPreferencesHelper
import com.solriro.simcasts.bidder.ui.web.WebActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import dagger.android.AndroidInjection

import java.util.Date

import javax.inject.Inject

import timber.log.Timber

class MyFirebaseMessagingService : FirebaseMessagingService() {
    @Inject
    lateinit var preferencesHelper: AppPreferencesHelper

    companion object {
        private const val MESSAGE_CHANNEL_ID = "MESSAGE_CHANNEL_ID"
    }

    override fun onCreate() {
        // preferencesHelper is lateinit, so it must be injected here before any callback reads it,
        // or the read would throw UninitializedPropertyAccessException.
        AndroidInjection.inject(this)
        super.onCreate()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data
        Timber.e("onMessageReceived $data  $remoteMessage  ${remoteMessage.from}")

        if(remoteMessage.from != null) {
            // Substring match on the sender: with domain "abc", a sender containing
            // "abc_marketplace" sends no broadcast, while any other non-null sender does.
            if(!remoteMessage.from!!.contains("${preferencesHelper.getCurrentUser().domain}_marketplace")) {
                val intent = Intent()
                intent.action = WebActivity.RECEIVE
                intent.putExtra(WebActivity.MESSAGE, "")
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }
        }

        // This branch runs only when all four keys are present, so the non-null assertions below
        // cannot fail.
        if (data.containsKey("type") && data.containsKey("url") && data.containsKey("body") && data.containsKey(
                "title"
            )
        ) {

            // Any type containing one of these three markers gets no notification at all, and
            // substring matching also suppresses types that merely include a marker.
            if (!data["type"]!!.contains("auction_created") && !data["type"]!!.contains(
                    "auction_stopped"
                ) && !data["type"]!!.contains("auction_bid_added")
            )
                initNotificationManager(data["title"]!!, data["body"]!!, data["url"])

        } else {
            // A key missing from the data falls back to the notification payload, else to "".
            initNotificationManager(
                data["title"] ?: remoteMessage.notification?.title.orEmpty(),
                data["body"] ?: remoteMessage.notification?.body.orEmpty(),
                data["url"]
            )
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Timber.e("onNewToken $token")
    }

    /**
     * Each call posts one separate notification, and a shared summary is then refreshed; a null
     * link opens WebActivity without the link extras.
     */
    fun initNotificationManager(title: String, message: String, link: String?) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val soundUri: Uri = Uri.parse("android.resource://$packageName/${R.raw.chat_msg}")
            // A channel's sound and importance take effect only when the channel is first created;
            // later calls with the same ID leave the existing channel settings as they are.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel =
                    NotificationChannel(
                        MESSAGE_CHANNEL_ID,
                        "messages",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()

                channel.setSound(soundUri, audioAttributes)
                channel.enableLights(true)
                channel.enableVibration(true)

                notificationManager.createNotificationChannel(channel)
            }
            val intent = Intent(this, WebActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (link != null) {
                intent.putExtra("link", link)
                intent.putExtra(WebActivity.FROM_NOTIFY, true)
            }
            // Epoch milliseconds truncated to their low 32 bits, so the value may be negative. The
            // same number serves as request code and notification ID, so each notification gets
            // its own PendingIntent and FLAG_UPDATE_CURRENT does not overwrite another
            // notification's link. Two posts in the same millisecond share an ID, and the later
            // one replaces the earlier.
            val notificationId = Date().time.toInt()
            val pendingIntent =
                PendingIntent.getActivity(
                    this,
                    notificationId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )

            // With GROUP_ALERT_SUMMARY, this child stays silent once grouped, and the summary
            // carries the alert sound.
            val notificationBuilder =
                NotificationCompat.Builder(
                    this, MESSAGE_CHANNEL_ID
                )
                    .setSmallIcon(R.drawable.ic_statusbar)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                    .setPriority(999999999)
                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(message)
                    ).setLargeIcon(
                        BitmapFactory.decodeResource(
                            resources,
                            R.drawable.ic_statusbar
                        )
                    )
                    .setGroup(MESSAGE_CHANNEL_ID)
            with(notificationBuilder) {
                // The color is set on the builder through the with receiver, applied only from
                // Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    color = ContextCompat.getColor(
                        this@MyFirebaseMessagingService,
                        R.color.icon_color
                    )
                }
            }

            val notification = notificationBuilder.build()

            notificationManager.notify(notificationId, notification)
            // The summary is posted after the child so the group already has a member when the
            // summary refreshes.
            showGroupSummaryNotification(notificationManager, soundUri, R.drawable.ic_statusbar)

    }

    /**
     * Builds the group summary that bundles every message notification sharing MESSAGE_CHANNEL_ID
     * as its group key.
     */
    private fun showGroupSummaryNotification(
        notificationManager: NotificationManager,
        soundUri: Uri,
        smallIcon: Int
    ) {
        val builder =
            NotificationCompat.Builder(
                this@MyFirebaseMessagingService,
                MESSAGE_CHANNEL_ID
            )

        with(builder) {
            color = ContextCompat.getColor(
                this@MyFirebaseMessagingService,
                R.color.icon_color
            )

            val summaryBuilder = builder.setStyle(
                NotificationCompat.InboxStyle()
                    .setSummaryText("Marketplace Message")
            )
                .setSmallIcon(smallIcon)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setGroup(MESSAGE_CHANNEL_ID)
                .setSound(soundUri)
                .setAutoCancel(true)
            // Marks this notification as the summary for the group, so the system shows it as the
            // collapsed group header.
            summaryBuilder.setGroupSummary(true)
            val summaryNotification =
                summaryBuilder.build()

            // The fixed ID means each call replaces the one summary instead of stacking new ones.
            notificationManager.notify(2222, summaryNotification)
        }
    }
}
