/*
 * Inflates the plain web page screen and holds its parts: the LinearLayout root, the title bar's
 * back button, the FrameLayout that receives the WebView and the progress bar. Only inflate can
 * build one.
 */
package com.tallanex.webgame.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.tallanex.webgame.R

/** View binding of res/layout/layout_normal_web_activity.xml. */
class LayoutNormalWebActivityBinding private constructor(
    val root: LinearLayout,
    val includeTitle: LayoutNormalWebTitleBinding,
    val flWebContainer: FrameLayout,
    val pbWebLoadProgress: ProgressBar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): LayoutNormalWebActivityBinding {
            val root = inflater.inflate(R.layout.layout_normal_web_activity, null, false) as LinearLayout
            return LayoutNormalWebActivityBinding(
                root,
                LayoutNormalWebTitleBinding(root.findViewById(R.id.iv_back)),
                root.findViewById(R.id.fl_web_container),
                root.findViewById(R.id.pb_web_load_progress)
            )
        }
    }
}
