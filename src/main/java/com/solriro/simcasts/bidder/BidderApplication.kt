/*
 * Sets up debug logging and one AppPreferencesHelper at start, then lets dependency injection copy
 * that helper into MyFirebaseMessagingService objects; onCreate must run before any injection,
 * since the lateinit helper is unset until then.
 */
package com.solriro.simcasts.bidder

import android.app.Application

import com.solriro.simcasts.bidder.data.preferences.AppPreferencesHelper
import com.solriro.simcasts.bidder.util.MyFirebaseMessagingService

import dagger.android.AndroidInjector
import dagger.android.HasAndroidInjector

import timber.log.Timber

/**
 * Plants the log tree and hands the app's AppPreferencesHelper to the classes that
 * AndroidInjection injects.
 */
class BidderApplication : Application(), HasAndroidInjector {
    lateinit var preferencesHelper: AppPreferencesHelper

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        preferencesHelper = AppPreferencesHelper(this)
    }

    /**
     * Injection targets of any other type are left untouched.
     */
    override fun androidInjector() = AndroidInjector<Any> {
        if (it is MyFirebaseMessagingService) it.preferencesHelper = preferencesHelper
    }
}
