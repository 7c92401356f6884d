/*
 * Inflates the game screen's layout and holds three views: the root, the FrameLayout that receives
 * the WebView, and the load progress bar. Only inflate can build one.
 */
package com.tallanex.webgame.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.tallanex.webgame.R

/** View binding of res/layout/layout_game_activity.xml. */
class LayoutGameActivityBinding private constructor(
    val root: FrameLayout,
    val flWebContainer: FrameLayout,
    val pbWebLoadProgress: ProgressBar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): LayoutGameActivityBinding {
            // Inflated with no parent, so the root gets no layout params until it is set as
            // content; the cast fails unless the layout's root is a FrameLayout.
            val root = inflater.inflate(R.layout.layout_game_activity, null, false) as FrameLayout
            return LayoutGameActivityBinding(
                root,
                root.findViewById(R.id.fl_web_container),
                root.findViewById(R.id.pb_web_load_progress)
            )
        }
    }
}
