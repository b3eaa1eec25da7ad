package com.solriro.simcasts.bidder.data.model

/** The signed-in user; domain names the user's marketplace. */
data class User(val domain: String?)
