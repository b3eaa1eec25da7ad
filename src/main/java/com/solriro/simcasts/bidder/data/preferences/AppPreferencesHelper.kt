package com.solriro.simcasts.bidder.data.preferences

import android.content.Context

import com.solriro.simcasts.bidder.data.model.User

/** Reads the current user from the app's SharedPreferences. */
class AppPreferencesHelper(context: Context) {
    private val preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    fun getCurrentUser() = User(preferences.getString("domain", null))
}
