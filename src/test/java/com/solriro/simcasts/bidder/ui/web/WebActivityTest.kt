/*
 * Drives WebActivity through the real notification path: a message goes into the messaging
 * service, the posted notification's content intent is taken out, and that intent starts or renews
 * the activity. The checks cover link loading on create and on new intents, and reloads on
 * broadcast only while the activity is alive.
 */
package com.solriro.simcasts.bidder.ui.web

import android.os.Looper

import com.solriro.simcasts.bidder.util.postedChild
import com.solriro.simcasts.bidder.util.push
import com.solriro.simcasts.bidder.util.startService

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    /**
     * JUnit builds a fresh instance per test, so each test stores the acme domain and creates its
     * own service.
     */
    private val service = startService()

    /** Pushes a message with this url and returns the intent that tapping its notification starts. */
    private fun tap(url: String) = service.onMessageReceived(push(null, "type" to "chat", "url" to url))
        .let { shadowOf(postedChild().contentIntent).savedIntent }

    @Test
    fun tappedNotificationsLoadTheirLinks() {
        val controller = Robolectric.buildActivity(WebActivity::class.java, tap("https://a.test/1")).create()
        val webView = shadowOf(controller.get().webView)
        assertEquals("https://a.test/1", webView.lastLoadedUrl)

        controller.newIntent(tap("https://a.test/2"))
        assertEquals("https://a.test/2", webView.lastLoadedUrl)
    }

    @Test
    fun receiveBroadcastReloadsPageWhileCreated() {
        val controller = Robolectric.buildActivity(WebActivity::class.java, tap("https://a.test/1")).create()
        val webView = shadowOf(controller.get().webView)
        service.onMessageReceived(push("/topics/other_marketplace", "type" to "auction_bid_added"))
        // LocalBroadcastManager delivers through the main looper, so it is idled before reloads
        // are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, webView.reloadInvocations)

        controller.destroy()
        service.onMessageReceived(push("/topics/other_marketplace", "type" to "auction_bid_added"))
        shadowOf(Looper.getMainLooper()).idle()
        // Still 1, because onDestroy unregistered the receiver and the second push reloads
        // nothing.
        assertEquals(1, webView.reloadInvocations)
    }
}
