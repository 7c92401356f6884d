@file:JvmName("GameActivityKt")

package com.tallanex.webgame.ui

const val TAG = "Web-Game"

/**
 * Intent extra key carrying the URL that GameActivity passes to NormalWebActivity.
 */
const val WEBSITE = "website"
