/*
 * Hosts a single WebView that loads the link carried by a notification tap, both when the activity
 * is created and when a new intent reaches it, and reloads the current page whenever a local
 * RECEIVE broadcast arrives. The receiver is registered in onCreate only after the WebView exists,
 * and it is removed in onDestroy, so broadcasts sent after destruction do nothing.
 */
package com.solriro.simcasts.bidder.ui.web

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.webkit.WebView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Shows the links of tapped notifications and reloads its page on each pushed message.
 */
class WebActivity : Activity() {
    companion object {
        const val RECEIVE = "com.solriro.simcasts.bidder.RECEIVE"
        const val MESSAGE = "message"
        const val FROM_NOTIFY = "from_notify"
    }

    lateinit var webView: WebView

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = webView.reload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter(RECEIVE))
        openLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openLink(intent)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    private fun openLink(intent: Intent) {
        // Intents not flagged FROM_NOTIFY, or flagged but carrying no link extra, leave the
        // current page as it is.
        if (intent.getBooleanExtra(FROM_NOTIFY, false)) intent.getStringExtra("link")?.let(webView::loadUrl)
    }
}
